package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for ski resorts.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class SkiResortFilterQuery extends FilterQuery {

    /**
     * Private, so instances come only from Builder.build().
     */
    private SkiResortFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public SkiResortFilterQuery newBlockQuery(int blockSize, int offset) {
        // Keeps this query's settings and overrides only paging; blockSize 20 with offset 60 asks
        // for 20 entries starting at index 60.
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link SkiResortFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // Passing this with its static type selects the SkiResortFilterQuery overload of handle,
        // so each subclass needs its own copy.
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link SkiResortFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, SkiResortFilterQuery> {

        public Builder() {
            type(FilterType.SKIRESORT);
        }

        @NonNull
        @Override
        public SkiResortFilterQuery build() {
            return new SkiResortFilterQuery(this);
        }

        public Builder(@NonNull SkiResortFilterQuery skiResortFilterQuery) {
            super(skiResortFilterQuery);

            // Set after super, so the copy is always typed as a ski resort.
            type(FilterType.SKIRESORT);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}

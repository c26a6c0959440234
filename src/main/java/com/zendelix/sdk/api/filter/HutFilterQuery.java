package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for huts.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class HutFilterQuery extends FilterQuery {

    /**
     * Private, so instances come only from Builder.build().
     */
    private HutFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public HutFilterQuery newBlockQuery(int blockSize, int offset) {
        // Keeps this query's settings and replaces only count and start index, e.g. blockSize 10
        // and offset 30 ask for 10 entries from index 30.
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link HutFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // The static type of this picks the HutFilterQuery overload of handle.
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link HutFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, HutFilterQuery> {

        public Builder() {
            type(FilterType.HUT);
        }

        @NonNull
        @Override
        public HutFilterQuery build() {
            return new HutFilterQuery(this);
        }

        public Builder(@NonNull HutFilterQuery hutFilterQuery) {
            super(hutFilterQuery);

            // Reapplied after super so the copy stays a hut query.
            type(FilterType.HUT);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}

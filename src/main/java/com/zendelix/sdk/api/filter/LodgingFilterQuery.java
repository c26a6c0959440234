package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for lodgings.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class LodgingFilterQuery extends FilterQuery {

    /**
     * Private, so instances come only from Builder.build().
     */
    private LodgingFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public LodgingFilterQuery newBlockQuery(int blockSize, int offset) {
        // Keeps this query's settings and overrides only paging; blockSize 20 with offset 20 asks
        // for the second block of 20 entries.
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link LodgingFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // The static type of this picks the LodgingFilterQuery overload of handle, which is why
        // every subclass repeats it.
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link LodgingFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, LodgingFilterQuery> {

        public Builder() {
            type(FilterType.LODGING);
        }

        @NonNull
        @Override
        public LodgingFilterQuery build() {
            return new LodgingFilterQuery(this);
        }

        public Builder(@NonNull LodgingFilterQuery lodgingFilterQuery) {
            super(lodgingFilterQuery);

            // Set after super, so the copy always keeps the lodging type.
            type(FilterType.LODGING);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}

package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for gastronomy.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class GastronomyFilterQuery extends FilterQuery {

    /**
     * Private, so instances come only from Builder.build().
     */
    private GastronomyFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public GastronomyFilterQuery newBlockQuery(int blockSize, int offset) {
        // Keeps this query's settings and overrides only paging; blockSize 20 with offset 40 asks
        // for 20 entries starting at index 40.
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link GastronomyFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // Passing this with its static type selects the GastronomyFilterQuery overload of handle,
        // so each subclass needs its own copy.
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link GastronomyFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, GastronomyFilterQuery> {

        public Builder() {
            type(FilterType.GASTRONOMY);
        }

        @NonNull
        @Override
        public GastronomyFilterQuery build() {
            return new GastronomyFilterQuery(this);
        }

        public Builder(@NonNull GastronomyFilterQuery gastronomyFilterQuery) {
            super(gastronomyFilterQuery);

            // Runs after the superclass constructor, so the copy always ends up typed as
            // gastronomy.
            type(FilterType.GASTRONOMY);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}

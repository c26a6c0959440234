package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for tours.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class TourFilterQuery extends FilterQuery {

    /**
     * Private, so instances come only from Builder.build().
     */
    private TourFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public TourFilterQuery newBlockQuery(int blockSize, int offset) {
        // Keeps this query's settings and overrides only paging; blockSize 20 with offset 40 asks
        // for 20 entries from index 40.
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link TourFilterQuery}
     */
    public static Builder newBuilder(FilterQuery filterQuery) {
        // Goes through the query string, so any query kind can be turned into a tour query, and
        // only what asQueryString encodes carries over.
        return builder().fillFrom(filterQuery.asQueryString());
    }

    /**
     * @return a {@link Builder} to create an instance of {@link TourFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // The static type of this picks the TourFilterQuery overload of handle.
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link TourFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, TourFilterQuery> {

        public Builder() {
            type(FilterType.TOUR);
        }

        @NonNull
        @Override
        public TourFilterQuery build() {
            return new TourFilterQuery(this);
        }

        public Builder(@NonNull FilterQuery filterQuery) {
            super(filterQuery);

            // Any FilterQuery is accepted here, so its type is overwritten after super to keep the
            // result a tour query.
            type(FilterType.TOUR);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}

package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for pois.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class PoiFilterQuery extends FilterQuery {

    /**
     * Private, so instances come only from Builder.build().
     */
    private PoiFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public PoiFilterQuery newBlockQuery(int blockSize, int offset) {
        // Keeps this query's settings and overrides only paging; blockSize 50 with offset 100 asks
        // for 50 entries from index 100.
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link PoiFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // The static type of this picks the PoiFilterQuery overload of handle.
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link PoiFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, PoiFilterQuery> {

        public Builder() {
            type(FilterType.POI);
        }

        @NonNull
        @Override
        public PoiFilterQuery build() {
            return new PoiFilterQuery(this);
        }

        public Builder(@NonNull PoiFilterQuery poiFilterQuery) {
            super(poiFilterQuery);

            // Reapplied after super so the copy stays a POI query.
            type(FilterType.POI);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}

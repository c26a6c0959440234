package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for offers.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class OfferFilterQuery extends FilterQuery {

    /**
     * Private, so instances come only from Builder.build().
     */
    private OfferFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public OfferFilterQuery newBlockQuery(int blockSize, int offset) {
        // Keeps this query's settings and replaces only count and start index; blockSize 15 with
        // offset 45 asks for 15 entries from index 45.
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link OfferFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // The static type of this selects the OfferFilterQuery overload of handle.
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link OfferFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, OfferFilterQuery> {

        public Builder() {
            type(FilterType.OFFER);
        }

        @NonNull
        @Override
        public OfferFilterQuery build() {
            return new OfferFilterQuery(this);
        }

        public Builder(@NonNull OfferFilterQuery offerFilterQuery) {
            super(offerFilterQuery);

            // Reapplied after super so the copy stays an offer query.
            type(FilterType.OFFER);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}

package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for TeamActivities.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class TeamActivityFilterQuery extends FilterQuery {

    /**
     * Private, so instances come only from Builder.build().
     */
    private TeamActivityFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public TeamActivityFilterQuery newBlockQuery(int blockSize, int offset) {
        // Keeps this query's settings and overrides only paging; blockSize 10 with offset 20 asks
        // for the third block of 10 entries.
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link TeamActivityFilterQuery}
     */
    public static Builder newBuilder(FilterQuery filterQuery) {
        // Goes through the query string, so a query of any kind can be converted, and only what
        // asQueryString encodes carries over.
        return builder().fillFrom(filterQuery.asQueryString());
    }

    /**
     * @return a {@link Builder} to create an instance of {@link TeamActivityFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // The static type of this picks the TeamActivityFilterQuery overload of handle.
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link TeamActivityFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, TeamActivityFilterQuery> {

        public Builder() {
            type(FilterType.TEAM_ACTIVITY);
        }

        @NonNull
        @Override
        public TeamActivityFilterQuery build() {
            return new TeamActivityFilterQuery(this);
        }

        public Builder(@NonNull FilterQuery filterQuery) {
            super(filterQuery);

            // Any FilterQuery is accepted here, so its type is overwritten after super to keep the
            // result a team activity query.
            type(FilterType.TEAM_ACTIVITY);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}

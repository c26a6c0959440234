package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#STARRED_BASKETS} repository.
 */
public class StarredBasketsRepositoryQuery extends RepositoryQuery {

    /**
     * Instances come only from the Builder.
     */
    private StarredBasketsRepositoryQuery(Builder builder) {
        super(builder);
    }

    /**
     * Creates a new query to fetch results in blocks of 'count' items
     * and the offset 'startIndex'.
     *
     * @param count       The number of items to get.
     * @param startIndex  The start index for the data block.
     * @return The new query.
     */
    @Override
    public StarredBasketsRepositoryQuery newBlockQuery(int count, int startIndex) {
        // Copies this query and changes only count and startIndex, so each page keeps the same
        // filters and flags.
        return newBuilder()
                .count(count)
                .startIndex(startIndex)
                .build();
    }

    /**
     * Creates a new {@link Builder} for configuring a new {@link StarredBasketsRepositoryQuery}.
     *
     * @return A new query builder for constructing a new {@link RepositoryQuery}.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new {@link Builder} for configuring a new {@link StarredBasketsRepositoryQuery}.
     *
     * @return A new {@link Builder} for constructing a new {@link StarredBasketsRepositoryQuery}.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Calls the action's StarredBasketsRepositoryQuery overload of handle.
        action.handle(this);
    }

    @Override
    public Repository.Type getType() {
        // Used as the Parcel tag that selects the StarredBaskets wrapper when reading back.
        return Repository.Type.STARRED_BASKETS;
    }

    /**
     * Use this builder to configure a new {@link StarredBasketsRepositoryQuery}.
     */
    public static class Builder extends RepositoryQueryBuilder<Builder, StarredBasketsRepositoryQuery> {

        /**
         * Starts with the base builder's defaults and no extra settings.
         */
        public Builder() { }

        /**
         * Builds a new {@link StarredBasketsRepositoryQuery} with this builder's properties.
         *
         * @return A new query with this builder's properties.
         */
        @Override
        public StarredBasketsRepositoryQuery build() {
            return new StarredBasketsRepositoryQuery(this);
        }

        public Builder(StarredBasketsRepositoryQuery sourceQuery) {
            // Takes over every setting of the source query; newBuilder and newBlockQuery rely on
            // this.
            super(sourceQuery);
        }

        @Override
        public Builder self() {
            // Returns the concrete Builder so inherited setters keep chaining with this type.
            return this;
        }
    }
}

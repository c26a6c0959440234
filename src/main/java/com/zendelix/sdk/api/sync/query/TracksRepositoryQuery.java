package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#TRACKS} repository.
 */
public class TracksRepositoryQuery extends RepositoryQuery {

    /**
     * Instances come only from the Builder.
     */
    private TracksRepositoryQuery(Builder builder) {
        super(builder);
    }

    /**
     * Creates a new query to fetch results in blocks of 'count' items
     * and the offset 'startIndex'.
     *
     * @param count      The number of items to get.
     * @param startIndex The start index for the data block.
     * @return The new query.
     */
    @Override
    public TracksRepositoryQuery newBlockQuery(int count, int startIndex) {
        // Copies this query and changes only count and startIndex, so each page keeps the same
        // filters and flags.
        return newBuilder()
                .count(count)
                .startIndex(startIndex)
                .build();
    }

    /**
     * Creates a new {@link Builder} for configuring a new {@link TracksRepositoryQuery}.
     *
     * @return A new query builder for constructing a new {@link RepositoryQuery}.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new {@link Builder} for configuring a new {@link TracksRepositoryQuery}.
     *
     * @return A new {@link Builder} for constructing a new {@link TracksRepositoryQuery}.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Calls the action's TracksRepositoryQuery overload of handle.
        action.handle(this);
    }

    @Override
    public Repository.Type getType() {
        // Its ordinal is the Parcel tag that selects the Tracks wrapper when reading back.
        return Repository.Type.TRACKS;
    }

    /**
     * Use this builder to configure a new {@link TracksRepositoryQuery}.
     */
    public static class Builder extends RepositoryQueryBuilder<Builder, TracksRepositoryQuery> {

        /**
         * Starts with the base builder's defaults and no extra settings.
         */
        public Builder() {
        }

        /**
         * Builds a new {@link TracksRepositoryQuery} with this builder's properties.
         *
         * @return A new query with this builder's properties.
         */
        @Override
        public TracksRepositoryQuery build() {
            return new TracksRepositoryQuery(this);
        }

        public Builder(TracksRepositoryQuery sourceQuery) {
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

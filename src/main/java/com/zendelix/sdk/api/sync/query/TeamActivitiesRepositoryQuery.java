package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#TEAM_ACTIVITIES} repository.
 */
public class TeamActivitiesRepositoryQuery extends RepositoryQuery {

    /**
     * Instances come only from the Builder.
     */
    private TeamActivitiesRepositoryQuery(Builder builder) {
        super(builder);
    }

    /**
     * Creates a new query to fetch results in blocks of 'count' items
     * and the offset 'startIndex'.
     *
     * @param count
     *            The number of items to get.
     * @param startIndex
     *            The start index for the data block.
     * @return The new query.
     */
    @Override
    public TeamActivitiesRepositoryQuery newBlockQuery(int count, int startIndex) {
        // Copies this query and changes only count and startIndex, so each page keeps the same
        // filters and flags.
        return newBuilder()
                .count(count)
                .startIndex(startIndex)
                .build();
    }

    /**
     * Creates a new {@link Builder} for configuring a new
     * {@link TeamActivitiesRepositoryQuery}.
     *
     * @return A new query builder for constructing a new
     *         {@link RepositoryQuery}.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new {@link Builder} for configuring a new {@link TeamActivitiesRepositoryQuery}.
     *
     * @return A new {@link Builder} for constructing a new {@link TeamActivitiesRepositoryQuery}.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Calls the action's TeamActivitiesRepositoryQuery overload of handle.
        action.handle(this);
    }

    @Override
    public Repository.Type getType() {
        // Its ordinal is the Parcel tag that selects the TeamActivities wrapper when reading back.
        return Repository.Type.TEAM_ACTIVITIES;
    }

    /**
     * Use this builder to configure a new {@link TeamActivitiesRepositoryQuery}.
     */
    public static class Builder extends RepositoryQueryBuilder<Builder, TeamActivitiesRepositoryQuery> {

        /**
         * Starts with the base builder's defaults and no extra settings.
         */
        public Builder() {}

        /**
         * Builds a new {@link TeamActivitiesRepositoryQuery} with this
         * builder's properties.
         *
         * @return A new query with this builder's properties.
         */
        @Override
        public TeamActivitiesRepositoryQuery build() {
            return new TeamActivitiesRepositoryQuery(this);
        }

        public Builder(TeamActivitiesRepositoryQuery sourceQuery) {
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

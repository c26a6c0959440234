package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#SOCIAL_GROUPS} repository.
 */
public class SocialGroupsRepositoryQuery extends RepositoryQuery {

    /**
     * Instances come only from the Builder.
     */
    private SocialGroupsRepositoryQuery(Builder builder) {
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
    public SocialGroupsRepositoryQuery newBlockQuery(int count, int startIndex) {
        // A copy of this query with only count and startIndex replaced, so paging keeps the
        // filters, ids and flags of the source query.
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build();
    }

    /**
     * Creates a new {@link Builder} for configuring a new
     * {@link SocialGroupsRepositoryQuery}.
     *
     * @return A new query builder for constructing a new
     *         {@link RepositoryQuery}.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new {@link Builder} for configuring a new {@link SocialGroupsRepositoryQuery}.
     *
     * @return A new {@link Builder} for constructing a new {@link SocialGroupsRepositoryQuery}.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Calls the action's SocialGroupsRepositoryQuery overload of handle.
        action.handle(this);
    }

    @Override
    public Repository.Type getType() {
        // RepositoryQueryWrapper writes this type's ordinal first so it can pick the matching
        // wrapper when reading.
        return Repository.Type.SOCIAL_GROUPS;
    }

    /**
     * Use this builder to configure a new {@link SocialGroupsRepositoryQuery}.
     */
    public static class Builder extends RepositoryQueryBuilder<Builder, SocialGroupsRepositoryQuery> {

        /**
         * Starts with the base builder's defaults; unlike the social-following builder, this one
         * sets no backend-id flag.
         */
        public Builder() {}

        /**
         * Builds a new {@link SocialGroupsRepositoryQuery} with this
         * builder's properties.
         *
         * @return A new query with this builder's properties.
         */
        @Override
        public SocialGroupsRepositoryQuery build() {
            return new SocialGroupsRepositoryQuery(this);
        }

        public Builder(SocialGroupsRepositoryQuery sourceQuery) {
            // Copies the source query's settings so changes to the builder leave the source
            // untouched.
            super(sourceQuery);
        }

        @Override
        public Builder self() {
            // Returns the concrete Builder so inherited setters keep chaining with this type.
            return this;
        }
    }
}

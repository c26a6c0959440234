package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#SOCIAL_FOLLOWING} repository.
 * <p>
 * Queries built for this repository use backend ids by default.
 */
public class SocialFollowingRepositoryQuery extends RepositoryQuery {

    /**
     * Only the Builder creates instances, so every query passes through the Builder's defaults.
     */
    private SocialFollowingRepositoryQuery(Builder builder) {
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
    public SocialFollowingRepositoryQuery newBlockQuery(int count, int startIndex) {
        // The new query keeps every other setting of this one and changes only the block window;
        // for example, count 20 with startIndex 40 asks for the block that starts at offset 40.
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build();
    }

    /**
     * Creates a new {@link Builder} for configuring a new
     * {@link SocialFollowingRepositoryQuery}.
     *
     * @return A new query builder for constructing a new
     *         {@link RepositoryQuery}.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new {@link Builder} for configuring a new {@link SocialFollowingRepositoryQuery}.
     *
     * @return A new {@link Builder} for constructing a new {@link SocialFollowingRepositoryQuery}.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Double dispatch: the action's handle overload for this query type is the one that runs.
        action.handle(this);
    }

    @Override
    public Repository.Type getType() {
        // The ordinal of this type tags the query when it is written to a Parcel.
        return Repository.Type.SOCIAL_FOLLOWING;
    }

    /**
     * Use this builder to configure a new {@link SocialFollowingRepositoryQuery}.
     */
    public static class Builder extends RepositoryQueryBuilder<Builder, SocialFollowingRepositoryQuery> {

        public Builder() {
            // Queries for this repository start with backend ids on; a caller can still turn them
            // off before build().
            useBackendIds(true);
        }

        /**
         * Builds a new {@link SocialFollowingRepositoryQuery} with this
         * builder's properties.
         *
         * @return A new query with this builder's properties.
         */
        @Override
        public SocialFollowingRepositoryQuery build() {
            return new SocialFollowingRepositoryQuery(this);
        }

        public Builder(SocialFollowingRepositoryQuery sourceQuery) {
            super(sourceQuery);
        }

        @Override
        public Builder self() {
            // Lets inherited setters return this concrete Builder so a chain keeps its methods.
            return this;
        }
    }
}

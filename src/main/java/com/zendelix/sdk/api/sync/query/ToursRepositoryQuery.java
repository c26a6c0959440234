package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#TOURS} repository.
 */
public class ToursRepositoryQuery extends RepositoryQuery {

    /**
     * Labels a tour must carry. build() removes from this set any label that is also forbidden.
     */
    private final Set<Label> mRequiredLabels;
    /**
     * Labels a tour must not carry. If a label is both required and forbidden, it is kept only
     * here.
     */
    private final Set<Label> mForbiddenLabels;

    private ToursRepositoryQuery(Builder builder) {
        super(builder);

        mRequiredLabels = CollectionUtils.safeCopy(builder.mRequiredLabels);
        mForbiddenLabels = CollectionUtils.safeCopy(builder.mForbiddenLabels);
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
    public ToursRepositoryQuery newBlockQuery(int count, int startIndex) {
        // The copy keeps both label sets (see Builder(ToursRepositoryQuery)) and changes only
        // count and startIndex.
        return newBuilder()
                .count(count)
                .startIndex(startIndex)
                .build();
    }

    /**
     * Creates a new {@link Builder} for configuring a new {@link ToursRepositoryQuery}.
     *
     * @return A new query builder for constructing a new {@link RepositoryQuery}.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new {@link Builder} for configuring a new {@link ToursRepositoryQuery}.
     *
     * @return A new {@link Builder} for constructing a new {@link ToursRepositoryQuery}.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Calls the action's ToursRepositoryQuery overload of handle.
        action.handle(this);
    }

    /**
     * @return labels that must not be present.
     */
    public Set<Label> getForbiddenLabels() {
        return mForbiddenLabels;
    }

    /**
     * @return labels that are required.
     */
    public Set<Label> getRequiredLabels() {
        return mRequiredLabels;
    }

    @Override
    public Repository.Type getType() {
        // Its ordinal is the Parcel tag that selects the Tours wrapper when reading back.
        return Repository.Type.TOURS;
    }

    /**
     * Use this builder to configure a new {@link ToursRepositoryQuery}.
     */
    public static class Builder extends RepositoryQueryBuilder<Builder, ToursRepositoryQuery> {

        /**
         * Either set stays null until a setter or havingLabel/notHavingLabel assigns it.
         */
        private Set<Label> mRequiredLabels;
        private Set<Label> mForbiddenLabels;

        public Builder() {
        }

        /**
         * Adds one label on top of those already required; repeated calls accumulate, and a
         * duplicate label leaves the set unchanged.
         */
        public Builder havingLabel(Label label) {
            Set<Label> requiredLabels = CollectionUtils.safeCopy(mRequiredLabels);
            requiredLabels.add(label);

            return requiredLabels(requiredLabels);
        }

        /**
         * Adds one label on top of those already forbidden; repeated calls accumulate, and a
         * duplicate label leaves the set unchanged.
         */
        public Builder notHavingLabel(Label label) {
            Set<Label> forbiddenLabels = CollectionUtils.safeCopy(mForbiddenLabels);
            forbiddenLabels.add(label);

            return forbiddenLabels(forbiddenLabels);
        }

        /**
         * Builds a new {@link ToursRepositoryQuery} with this builder's properties.
         *
         * @return A new query with this builder's properties.
         */
        @Override
        public ToursRepositoryQuery build() {
            // The overlap is removed only when both sets exist; with either one null, the sets are
            // passed on as they are.
            if (mForbiddenLabels != null && mRequiredLabels != null) {
                // Forbidden wins: for example, required {A, B} with forbidden {B} builds a query
                // requiring only {A}.
                mRequiredLabels = CollectionUtils.safeCopy(mRequiredLabels);
                mRequiredLabels.removeAll(mForbiddenLabels);
            }

            return new ToursRepositoryQuery(this);
        }

        public Builder(ToursRepositoryQuery sourceQuery) {
            super(sourceQuery);

            // Carries the label filters into the new builder so that block queries keep them.
            mRequiredLabels = CollectionUtils.safeCopy(sourceQuery.mRequiredLabels);
            mForbiddenLabels = CollectionUtils.safeCopy(sourceQuery.mForbiddenLabels);
        }

        public Builder forbiddenLabels(Set<Label> forbiddenLabels) {
            // Replaces the whole set, including labels added earlier with notHavingLabel.
            mForbiddenLabels = forbiddenLabels;
            return this;
        }

        public Builder requiredLabels(Set<Label> requiredLabels) {
            // Replaces the whole set, including labels added earlier with havingLabel.
            mRequiredLabels = requiredLabels;
            return this;
        }

        @Override
        public Builder self() {
            // Returns the concrete Builder so inherited setters keep chaining with this type.
            return this;
        }
    }
}

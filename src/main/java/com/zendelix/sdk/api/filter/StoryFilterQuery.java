package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for stories.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class StoryFilterQuery extends FilterQuery {

    private StoryFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public StoryFilterQuery newBlockQuery(int blockSize, int offset) {
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link StoryFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link StoryFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, StoryFilterQuery> {

        public Builder() {
            type(FilterType.STORY);
        }

        @NonNull
        @Override
        public StoryFilterQuery build() {
            return new StoryFilterQuery(this);
        }

        public Builder(@NonNull StoryFilterQuery storyFilterQuery) {
            super(storyFilterQuery);

            type(FilterType.STORY);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}

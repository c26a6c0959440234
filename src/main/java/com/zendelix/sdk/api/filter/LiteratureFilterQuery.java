package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;

/**
 * Implementation of a {@link FilterQuery} for literature.
 * Creating an immutable instance is possible by using the respective {@link Builder}.
 */
public class LiteratureFilterQuery extends FilterQuery {

    /**
     * Private, so instances come only from Builder.build().
     */
    private LiteratureFilterQuery(Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public LiteratureFilterQuery newBlockQuery(int blockSize, int offset) {
        // Keeps this query's settings and overrides only paging; blockSize 25 with offset 50 asks
        // for 25 entries starting at index 50.
        return newBuilder().count(blockSize).startIndex(offset).build();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return a {@link Builder} to create an instance of {@link LiteratureFilterQuery}
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // Passing this with its static type selects the LiteratureFilterQuery overload of handle,
        // so each subclass repeats this method.
        action.handle(this);
    }

    /**
     * A builder class used to create an immutable instance of {@link LiteratureFilterQuery}.
     */
    public static class Builder
            extends FilterQueryBuilder<Builder, LiteratureFilterQuery> {

        public Builder() {
            type(FilterType.LITERATURE);
        }

        @NonNull
        @Override
        public LiteratureFilterQuery build() {
            return new LiteratureFilterQuery(this);
        }

        public Builder(@NonNull LiteratureFilterQuery literatureQuery) {
            super(literatureQuery);

            // Set after super, so the copy is always a literature query.
            type(FilterType.LITERATURE);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }
    }
}

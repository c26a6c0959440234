/*
 * Filter query pinned to the challenge type: both builder constructors set the type parameter to
 * CHALLENGE, so a built query reports that type unless type() is called again. newBlockQuery
 * copies this query into a builder and changes only count and startIndex, and apply passes this
 * instance to the action's matching handler.
 */
package com.zendelix.sdk.api.filter;

/**
 * Helper class to compose filter queries.
 *
 * The construction is usually built like this:
 * <pre>
 *    Query query = ChallengeFilterQuery.builder()
 *                  .count(20)
 *                  .build();
 * </pre>
 */
public class ChallengeFilterQuery extends FilterQuery {

    private ChallengeFilterQuery(Builder builder) {
        super(builder);
    }

    @Override
    public ChallengeFilterQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public ChallengeFilterQuery.Builder newBuilder() {
        return new ChallengeFilterQuery.Builder(this);
    }

    /**
     * Copies any FilterQuery subclass by round-tripping its query string into a fresh challenge
     * builder.
     */
    public static ChallengeFilterQuery.Builder newBuilder(FilterQuery orig) {
        return ChallengeFilterQuery.builder().fillFrom(orig.asQueryString());
    }

    public static ChallengeFilterQuery.Builder builder() {
        return new ChallengeFilterQuery.Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        action.handle(this);
    }

    public static class Builder extends FilterQuery.FilterQueryBuilder<Builder, ChallengeFilterQuery> {

        public Builder() {
            type(FilterType.CHALLENGE);
        }

        public Builder(FilterQuery orig) {
            super(orig);
            // The type is set after the copy, so a copy of another filter type is switched back to
            // CHALLENGE.
            type(FilterType.CHALLENGE);
        }

        @Override
        public ChallengeFilterQuery build() {
            return new ChallengeFilterQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}

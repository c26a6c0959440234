/*
 * Filter query pinned to the condition type: both builder constructors set the type parameter to
 * CONDITION, the copying one after the copy so an inherited type is replaced. newBlockQuery
 * rebuilds from a copy of this query with only count and startIndex changed, and apply hands this
 * instance to the action's matching handler.
 */
package com.zendelix.sdk.api.filter;

/**
 * Helper class to compose filter queries.
 *
 * The construction is usually built like this:
 * <pre>
 *    Query query = ConditionFilterQuery.builder()
 *                  .count(20)
 *                  .build();
 * </pre>
 */
public class ConditionFilterQuery extends FilterQuery {

    private ConditionFilterQuery(Builder builder) {
        super(builder);
    }

    /**
     * E.g. count 20 with startIndex 0, then 20, gives consecutive pages of the same condition
     * query.
     */
    @Override
    public ConditionFilterQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public ConditionFilterQuery.Builder newBuilder() {
        return new ConditionFilterQuery.Builder(this);
    }

    public static ConditionFilterQuery.Builder builder() {
        return new ConditionFilterQuery.Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        action.handle(this);
    }

    public static class Builder extends FilterQuery.FilterQueryBuilder<Builder, ConditionFilterQuery> {

        public Builder() {
            type(FilterType.CONDITION);
        }

        public Builder(ConditionFilterQuery orig) {
            super(orig);
            type(FilterType.CONDITION);
        }

        @Override
        public ConditionFilterQuery build() {
            return new ConditionFilterQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}

/*
 * Filter query pinned to the facility type: the builder constructors store FACILITY as the type
 * parameter, and the copy constructor does so after taking over the source's parameters.
 * newBlockQuery derives a page query by changing only count and startIndex, and apply passes this
 * instance to the action's handler.
 */
package com.zendelix.sdk.api.filter;

/**
 * Helper class to compose filter queries.
 *
 * The construction is usually built like this:
 * <pre>
 *    Query query = FacilityFilterQuery.builder()
 *                  .count(20)
 *                  .build();
 * </pre>
 */
public class FacilityFilterQuery extends FilterQuery {

    private FacilityFilterQuery(Builder builder) {
        super(builder);
    }

    @Override
    public FacilityFilterQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public FacilityFilterQuery.Builder newBuilder() {
        return new FacilityFilterQuery.Builder(this);
    }

    public static FacilityFilterQuery.Builder builder() {
        return new FacilityFilterQuery.Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        // Overload resolution picks the handler for FacilityFilterQuery because this has that
        // static type here.
        action.handle(this);
    }

    public static class Builder extends FilterQuery.FilterQueryBuilder<Builder, FacilityFilterQuery> {

        public Builder() {
            type(FilterType.FACILITY);
        }

        public Builder(FacilityFilterQuery orig) {
            super(orig);
            type(FilterType.FACILITY);
        }

        @Override
        public FacilityFilterQuery build() {
            return new FacilityFilterQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}

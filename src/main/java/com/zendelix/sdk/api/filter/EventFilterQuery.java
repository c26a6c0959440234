/*
 * Filter query pinned to the event type: each builder constructor writes EVENT into the type
 * parameter, the copying one after inheriting everything else from the source. Paging copies come
 * from newBlockQuery, which changes only count and startIndex, and apply dispatches this instance
 * to the action.
 */
package com.zendelix.sdk.api.filter;

/**
 * Helper class to compose filter queries.
 *
 * The construction is usually built like this:
 * <pre>
 *    Query query = EventFilterQuery.builder()
 *                  .count(20)
 *                  .build();
 * </pre>
 */
public class EventFilterQuery extends FilterQuery {

    private EventFilterQuery(Builder builder) {
        super(builder);
    }

    @Override
    public EventFilterQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public EventFilterQuery.Builder newBuilder() {
        return new EventFilterQuery.Builder(this);
    }

    public static EventFilterQuery.Builder builder() {
        return new EventFilterQuery.Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        action.handle(this);
    }

    public static class Builder extends FilterQuery.FilterQueryBuilder<Builder, EventFilterQuery> {

        public Builder() {
            type(FilterType.EVENT);
        }

        public Builder(EventFilterQuery orig) {
            super(orig);
            // Setting the type after super(orig) overrides whatever type the copied query held.
            type(FilterType.EVENT);
        }

        @Override
        public EventFilterQuery build() {
            return new EventFilterQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}

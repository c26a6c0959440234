package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#TASKS} repository.
 */
public class TasksRepositoryQuery extends RepositoryQuery {

    /**
     * Instances come only from the Builder.
     */
    private TasksRepositoryQuery(TasksRepositoryQuery.Builder builder) {
        super(builder);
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
    public TasksRepositoryQuery newBlockQuery(int count, int startIndex) {
        // Same settings as this query, with only the block window replaced; for example, count 50
        // with startIndex 100 asks for the block at offset 100.
        return newBuilder()
                .count(count)
                .startIndex(startIndex)
                .build();
    }

    /**
     * Creates a new {@link TasksRepositoryQuery.Builder} for configuring a new {@link TasksRepositoryQuery}.
     *
     * @return A new query builder for constructing a new {@link TasksRepositoryQuery}.
     */
    @Override
    public TasksRepositoryQuery.Builder newBuilder() {
        return new TasksRepositoryQuery.Builder(this);
    }

    /**
     * Creates a new {@link TasksRepositoryQuery.Builder} for configuring a new {@link TasksRepositoryQuery}.
     *
     * @return A new {@link TasksRepositoryQuery.Builder} for constructing a new {@link TasksRepositoryQuery}.
     */
    public static TasksRepositoryQuery.Builder builder() {
        return new TasksRepositoryQuery.Builder();
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Calls the action's TasksRepositoryQuery overload of handle.
        action.handle(this);
    }

    @Override
    public Repository.Type getType() {
        // Its ordinal is the Parcel tag that selects the Tasks wrapper when reading back.
        return Repository.Type.TASKS;
    }

    /**
     * Use this builder to configure a new {@link TasksRepositoryQuery}.
     */
    public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<TasksRepositoryQuery.Builder, TasksRepositoryQuery> {

        /**
         * Starts with the base builder's defaults and no extra settings.
         */
        public Builder() {
        }

        /**
         * Builds a new {@link TasksRepositoryQuery} with this builder's properties.
         *
         * @return A new query with this builder's properties.
         */
        @Override
        public TasksRepositoryQuery build() {
            return new TasksRepositoryQuery(this);
        }

        public Builder(TasksRepositoryQuery sourceQuery) {
            // Takes over every setting of the source query; newBuilder and newBlockQuery rely on
            // this.
            super(sourceQuery);
        }

        @Override
        public TasksRepositoryQuery.Builder self() {
            // Returns the concrete Builder so inherited setters keep chaining with this type.
            return this;
        }
    }
}

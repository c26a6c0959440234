/*
 * Query for the CONDITIONS repository; all of its data lives in RepositoryQuery, and this class
 * supplies the type, the builder and the visitor call.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#CONDITIONS} repository.
 */
public class ConditionsRepositoryQuery extends RepositoryQuery {

  private ConditionsRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public ConditionsRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Goes through a builder seeded from this query, so only count and startIndex differ; count 25
    // at start index 75 covers objects 75 to 99.
    return newBuilder().count(count).startIndex(startIndex).build();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void apply(RepositoryQueryAction action) {
    action.handle(this);
  }

  /**
   * Read by code that must know which repository the query belongs to.
   */
  @Override
  public Repository.Type getType() {
    return Repository.Type.CONDITIONS;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, ConditionsRepositoryQuery> {

    public Builder() {
    }

    public Builder(ConditionsRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public ConditionsRepositoryQuery build() {
      return new ConditionsRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

/*
 * Query for the POIS repository; the shared fields live in RepositoryQuery, and this class fixes
 * the type, its builder and the visitor call.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#POIS} repository.
 */
public class PoisRepositoryQuery extends RepositoryQuery {

  private PoisRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public PoisRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Builds a sibling query for another block; count 100 at start index 200 covers objects 200 to
    // 299 under the same filters.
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
    // Dispatches to handle(PoisRepositoryQuery).
    action.handle(this);
  }

  @Override
  public Repository.Type getType() {
    return Repository.Type.POIS;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, PoisRepositoryQuery> {

    public Builder() {
    }

    public Builder(PoisRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public PoisRepositoryQuery build() {
      return new PoisRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

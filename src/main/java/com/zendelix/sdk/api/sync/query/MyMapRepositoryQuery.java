/*
 * Query for the MY_MAP repository; it carries only the shared query fields and binds them to this
 * type, its builder and its visitor overload.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#MY_MAP} repository.
 */
public class MyMapRepositoryQuery extends RepositoryQuery {

  private MyMapRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public MyMapRepositoryQuery newBlockQuery(int count, int startIndex) {
    // A copy of this query with another window; count 5 at start index 10 covers objects 10 to 14,
    // with all other settings unchanged.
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
    // Picks handle(MyMapRepositoryQuery) on the action.
    action.handle(this);
  }

  @Override
  public Repository.Type getType() {
    return Repository.Type.MY_MAP;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, MyMapRepositoryQuery> {

    public Builder() {
    }

    public Builder(MyMapRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public MyMapRepositoryQuery build() {
      return new MyMapRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

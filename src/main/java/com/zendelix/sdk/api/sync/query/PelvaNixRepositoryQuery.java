/*
 * Query whose getType reports BUDDY_BEACON; it adds no fields of its own and supplies only the
 * type, the builder and the visitor overload.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#BUDDY_BEACON} repository.
 */
public class PelvaNixRepositoryQuery extends RepositoryQuery {

  private PelvaNixRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public PelvaNixRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Only count and startIndex are replaced; the remaining settings come from this query, so
    // count 50 at index 50 covers objects 50 to 99.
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
    // Calls handle(PelvaNixRepositoryQuery) on the action.
    action.handle(this);
  }

  @Override
  public Repository.Type getType() {
    return Repository.Type.BUDDY_BEACON;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, PelvaNixRepositoryQuery> {

    public Builder() {
    }

    public Builder(PelvaNixRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public PelvaNixRepositoryQuery build() {
      return new PelvaNixRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

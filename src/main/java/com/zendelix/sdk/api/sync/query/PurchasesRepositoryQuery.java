/*
 * Query for the PURCHASES repository; it brings no settings of its own beyond RepositoryQuery and
 * supplies only the type, the builder and the visitor overload.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#PURCHASES} repository.
 */
public class PurchasesRepositoryQuery extends RepositoryQuery {

  private PurchasesRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public PurchasesRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Every setting except count and startIndex is carried over from this query; count 8 from
    // index 16 covers objects 16 to 23.
    return newBuilder().count(count).startIndex(startIndex).build();
  }

  @Override
  public Builder newBuilder() {
    // Seeded with copies of this query's sets.
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void apply(RepositoryQueryAction action) {
    action.handle(this);
  }

  @Override
  public Repository.Type getType() {
    return Repository.Type.PURCHASES;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, PurchasesRepositoryQuery> {

    public Builder() {
    }

    public Builder(PurchasesRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public PurchasesRepositoryQuery build() {
      return new PurchasesRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

/*
 * Query for the BASKETS repository; it adds no fields to RepositoryQuery and only fixes the type,
 * the visitor overload and the concrete builder.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#BASKETS} repository.
 */
public class BasketsRepositoryQuery extends RepositoryQuery {

  private BasketsRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public BasketsRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Copies every setting of this query and replaces only count and startIndex; newBlockQuery(50,
    // 100) asks for objects 100 to 149 with the same filters.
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
    // Calls the handle overload for this class.
    action.handle(this);
  }

  @Override
  public Repository.Type getType() {
    return Repository.Type.BASKETS;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, BasketsRepositoryQuery> {

    public Builder() {
    }

    public Builder(BasketsRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public BasketsRepositoryQuery build() {
      return new BasketsRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

/*
 * Query for the GASTRONOMIES repository; like the other concrete queries, it adds nothing to
 * RepositoryQuery but its type, its builder and the matching visitor call.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#GASTRONOMIES} repository.
 */
public class GastronomiesRepositoryQuery extends RepositoryQuery {

  private GastronomiesRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public GastronomiesRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Copies this query's settings into a new builder and changes count and startIndex alone;
    // count 40 from index 80 covers objects 80 to 119.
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
    // Resolves to handle(GastronomiesRepositoryQuery) on the action.
    action.handle(this);
  }

  @Override
  public Repository.Type getType() {
    return Repository.Type.GASTRONOMIES;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, GastronomiesRepositoryQuery> {

    public Builder() {
    }

    public Builder(GastronomiesRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public GastronomiesRepositoryQuery build() {
      return new GastronomiesRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

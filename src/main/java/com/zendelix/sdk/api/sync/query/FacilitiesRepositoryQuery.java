/*
 * Query for the FACILITIES repository; it holds only the shared query fields and ties them to this
 * type, its builder and its visitor overload.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#FACILITIES} repository.
 */
public class FacilitiesRepositoryQuery extends RepositoryQuery {

  private FacilitiesRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public FacilitiesRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Rebuilds this query with a new block window and keeps everything else; count 30 at start
    // index 60 covers objects 60 to 89.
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

  @Override
  public Repository.Type getType() {
    return Repository.Type.FACILITIES;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, FacilitiesRepositoryQuery> {

    public Builder() {
    }

    public Builder(FacilitiesRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public FacilitiesRepositoryQuery build() {
      return new FacilitiesRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

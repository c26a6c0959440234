/*
 * Query for the IMAGES repository; all of its fields come from RepositoryQuery, and the class
 * fixes the type, the builder and the visitor overload.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#IMAGES} repository.
 */
public class ImagesRepositoryQuery extends RepositoryQuery {

  private ImagesRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public ImagesRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Keeps every filter of this query and moves only the block window; count 15 at index 30
    // covers objects 30 to 44.
    return newBuilder().count(count).startIndex(startIndex).build();
  }

  @Override
  public Builder newBuilder() {
    // Starts from all of this query's settings.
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
    return Repository.Type.IMAGES;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, ImagesRepositoryQuery> {

    public Builder() {
    }

    public Builder(ImagesRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public ImagesRepositoryQuery build() {
      return new ImagesRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

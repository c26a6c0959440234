/*
 * Query for the COMMENTS repository, with no settings beyond those in RepositoryQuery; the
 * subclass exists to give a distinct type, builder and visitor overload.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#COMMENTS} repository.
 */
public class CommentsRepositoryQuery extends RepositoryQuery {

  private CommentsRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public CommentsRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Same filters, parent, ids and states as this query, with only the block window changed;
    // count 10 from index 0 asks for the first ten objects.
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
    // Dispatches to handle(CommentsRepositoryQuery).
    action.handle(this);
  }

  @Override
  public Repository.Type getType() {
    return Repository.Type.COMMENTS;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, CommentsRepositoryQuery> {

    public Builder() {
    }

    public Builder(CommentsRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public CommentsRepositoryQuery build() {
      return new CommentsRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

/*
 * Query for the CHALLENGES repository; it only binds the shared query fields to this type, its
 * visitor overload and its own builder.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#CHALLENGES} repository.
 */
public class ChallengesRepositoryQuery extends RepositoryQuery {

  private ChallengesRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public ChallengesRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Derives a paged variant: all other settings come from this query, and only count and
    // startIndex change, e.g. count 20 from index 40.
    return newBuilder().count(count).startIndex(startIndex).build();
  }

  @Override
  public Builder newBuilder() {
    // The copy lets a changed query be built while this one stays as it was.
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
    return Repository.Type.CHALLENGES;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, ChallengesRepositoryQuery> {

    public Builder() {
    }

    public Builder(ChallengesRepositoryQuery sourceQuery) {
      super(sourceQuery);
    }

    @Override
    public ChallengesRepositoryQuery build() {
      return new ChallengesRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

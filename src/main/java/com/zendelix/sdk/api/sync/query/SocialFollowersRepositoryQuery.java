/*
 * Query for the SOCIAL_FOLLOWERS repository; unlike the other concrete queries in this package,
 * its fresh builders turn backend ids on by default.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A {@link RepositoryQuery} for the {@link Repository.Type#SOCIAL_FOLLOWERS} repository.
 */
public class SocialFollowersRepositoryQuery extends RepositoryQuery {

  private SocialFollowersRepositoryQuery(Builder builder) {
    super(builder);
  }

  @Override
  public SocialFollowersRepositoryQuery newBlockQuery(int count, int startIndex) {
    // Keeps the source's settings, including its useBackendIds value, and sets only count and
    // startIndex.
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
    return Repository.Type.SOCIAL_FOLLOWERS;
  }

  public static class Builder extends RepositoryQueryBuilder<Builder, SocialFollowersRepositoryQuery> {

    public Builder() {
      // A fresh builder starts with useBackendIds true; useBackendIds(false) can still turn it off
      // before build.
      useBackendIds(true);
    }

    public Builder(SocialFollowersRepositoryQuery sourceQuery) {
      // A builder copied from a query takes that query's useBackendIds value instead of forcing
      // true.
      super(sourceQuery);
    }

    @Override
    public SocialFollowersRepositoryQuery build() {
      return new SocialFollowersRepositoryQuery(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }
}

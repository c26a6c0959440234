/*
 * Declares one handle overload per query class. Each query's apply calls handle(this), and Java
 * picks the overload from the query's own static type, so an implementor receives the concrete
 * query type without casts.
 */
package com.zendelix.sdk.api.sync.query;

/**
 * Visitor over the query types, for code that handles each type on its own.
 */
public interface RepositoryQueryAction {

  /**
   * A new query class needs its own overload here, and every implementor must then provide it.
   */
  void handle(ToursRepositoryQuery query);

  void handle(TracksRepositoryQuery query);

  void handle(BasketsRepositoryQuery query);

  void handle(CommentsRepositoryQuery query);

  void handle(ConditionsRepositoryQuery query);

  void handle(PoisRepositoryQuery query);

  void handle(GastronomiesRepositoryQuery query);

  void handle(FacilitiesRepositoryQuery query);

  void handle(TasksRepositoryQuery query);

  void handle(PurchasesRepositoryQuery query);

  void handle(MyMapRepositoryQuery query);

  void handle(StarredBasketsRepositoryQuery query);

  void handle(ImagesRepositoryQuery query);

  void handle(PelvaNixRepositoryQuery query);

  void handle(ChallengesRepositoryQuery query);

  void handle(SocialGroupsRepositoryQuery query);

  void handle(TeamActivitiesRepositoryQuery query);

  void handle(SocialFollowersRepositoryQuery query);

  void handle(SocialFollowingRepositoryQuery query);
}

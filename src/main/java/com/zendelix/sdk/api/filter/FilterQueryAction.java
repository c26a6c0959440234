/*
 * Declares one handle overload for each of the sixteen filter query types. An implementer gets
 * each query as its concrete type. The overload is chosen at compile time from the static type of
 * the argument, so a caller holding only a general query type cannot reach these methods directly.
 */
package com.zendelix.sdk.api.filter;

/**
 * Visitor over the filter query types, for code that handles each type on its own.
 */
public interface FilterQueryAction {

    void handle(ChallengeFilterQuery query);

    void handle(ConditionFilterQuery query);

    void handle(EventFilterQuery query);

    void handle(FacilityFilterQuery query);

    void handle(GastronomyFilterQuery query);

    void handle(HutFilterQuery query);

    void handle(LiteratureFilterQuery query);

    void handle(LodgingFilterQuery query);

    void handle(OfferFilterQuery query);

    void handle(PoiFilterQuery query);

    void handle(SkiResortFilterQuery query);

    void handle(SocialGroupFilterQuery query);

    void handle(StoryFilterQuery query);

    void handle(TeamActivityFilterQuery query);

    void handle(TourFilterQuery query);

    void handle(WebcamFilterQuery query);
}

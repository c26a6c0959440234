/*
 * Lets callers run per-class code on a snippet without instanceof chains: a snippet's apply()
 * calls handle(this), and Java picks the overload from that class's static type at compile time.
 * There is one overload per class in OoiSnippet's subtype list, plus the generic
 * handle(OoiSnippet). The generic overload receives any snippet whose class has no overload of its
 * own. Adding a snippet class means adding an overload here and in every implementation; otherwise
 * its apply() silently resolves to the generic one.
 */
package com.zendelix.sdk.objects.ooi.snippet;

/**
 * Visitor over the snippet classes, see {@link OoiSnippet#apply(OoiSnippetAction)}. Snippets of
 * no listed class, such as {@link OtherSnippet}, go to {@link #handle(OoiSnippet)}.
 */
public interface OoiSnippetAction {

    /**
     * Fallback target: with no matching overload, a handle(this) call binds here, because every
     * snippet is an OoiSnippet.
     */
    void handle(OoiSnippet ooiSnippet);

    void handle(TourSnippet tourSnippet);

    void handle(TrackSnippet trackSnippet);

    void handle(PoiSnippet poiSnippet);

    void handle(GastronomySnippet gastronomySnippet);

    void handle(WebcamSnippet webcamSnippet);

    void handle(RegionSnippet regionSnippet);

    void handle(AvalancheReportSnippet avalancheReportSnippet);

    void handle(CommentSnippet commentSnippet);

    void handle(ConditionSnippet conditionSnippet);

    void handle(EventSnippet eventSnippet);

    void handle(LodgingSnippet lodgingSnippet);

    void handle(OfferSnippet offerSnippet);

    void handle(StorySnippet storySnippet);

    void handle(SkiResortSnippet skiResortSnippet);

    void handle(LiteratureSnippet literatureSnippet);

    void handle(BasketSnippet basketSnippet);

    void handle(HutSnippet hutSnippet);

    void handle(UserSnippet userSnippet);

    void handle(OrganizationSnippet organizationSnippet);

    void handle(GuideSnippet guideSnippet);

    void handle(LandingPageSnippet landingPageSnippet);

    void handle(KnowledgePageSnippet knowledgePageSnippet);

    void handle(CustomPageSnippet customPageSnippet);

    void handle(FacilitySnippet facilitySnippet);

    void handle(TaskSnippet taskSnippet);

    void handle(ImageSnippet imageSnippet);

    void handle(DocumentSnippet documentSnippet);

    void handle(AccessibilityReportSnippet accessibilityReportSnippet);

    void handle(ChallengeSnippet challengeSnippet);

    void handle(SocialGroupSnippet socialGroupSnippet);

    void handle(TeamActivitySnippet teamActivitySnippet);

    void handle(MountainLiftSnippet mountainLiftSnippet);

    void handle(CrossCountrySkiRunSnippet crossCountrySkiRunSnippet);

    void handle(SkiRunSnippet skiRunSnippet);

    void handle(SledgingTrackSnippet sledgingTrackSnippet);

    void handle(SnowShoeingTrackSnippet snowShoeingTrackSnippet);

    void handle(WinterHikingTrackSnippet winterHikingTrackSnippet);
}

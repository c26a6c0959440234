/*
 * Visitor over detailed content: each class passes itself to the handle overload for its own type
 * from apply, so an implementation reacts per type without instanceof checks. A new detailed
 * content class needs a new overload here, and every non-abstract implementor must then add that
 * overload to compile.
 */
package com.zendelix.sdk.objects.ooi.verbose;

/**
 * Visitor over the detailed content classes, see {@link OoiDetailed#apply(OoiDetailedAction)}.
 */
public interface OoiDetailedAction {

    void handle(Tour tour);

    void handle(Track track);

    void handle(Poi poi);

    void handle(Gastronomy gastronomy);

    void handle(Webcam webcam);

    /**
     * Takes the detailed Region, a different type from RegionSnippet, which is visited through
     * OoiSnippetAction instead.
     */
    void handle(Region region);

    void handle(AvalancheReport avalancheReport);

    void handle(Comment comment);

    void handle(Condition condition);

    void handle(Event event);

    void handle(Lodging lodging);

    void handle(Offer offer);

    void handle(Story story);

    void handle(SkiResort skiResort);

    void handle(Literature literature);

    void handle(Basket basket);

    void handle(Hut hut);

    /**
     * Called from User.apply with the User itself.
     */
    void handle(User user);

    void handle(Organization organization);

    void handle(Guide guide);

    void handle(LandingPage landingPage);

    void handle(KnowledgePage knowledgePage);

    void handle(CustomPage customPage);

    void handle(Facility facility);

    void handle(Task task);

    void handle(Image image);

    void handle(Document document);

    void handle(AccessibilityReport accessibilityReport);

    void handle(Challenge challenge);

    void handle(SocialGroup socialGroup);

    void handle(TeamActivity teamActivity);

    void handle(MountainLift mountainLift);

    void handle(CrossCountrySkiRun crossCountrySkiRun);

    void handle(SkiRun skiRun);

    void handle(SledgingTrack sledgingTrack);

    void handle(SnowShoeingTrack snowShoeingTrack);

    void handle(WinterHikingTrack winterHikingTrack);
}

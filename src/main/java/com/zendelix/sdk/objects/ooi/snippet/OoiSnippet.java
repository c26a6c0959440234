/*
 * Declares the read-only view of a snippet and how Jackson picks its concrete class. On reading,
 * the existing "type" member is looked up among the names listed below, and the matching class is
 * deserialized. Because the property is visible, the same value is also passed on as a regular
 * property. A "type" not in the list, such as "other", yields null instead of an error, because
 * the default implementation is NoClass. Beyond the getters, newBuilder() derives a changed copy
 * and apply() dispatches to per-class code through OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * The short form of a content. The "type" property picks the class; an unknown type reads as
 * null. {@link OoiSnippetMixin} adds the app's own "other" snippets.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true,
        defaultImpl = NoClass.class)
@JsonSubTypes({
        // Each name here is also the raw value of an OoiType constant; for example, "slope"
        // selects SkiRunSnippet and maps to SKI_RUN in OoiType. OoiSnippetMixin repeats this whole
        // list and must be kept in step with it.
        @JsonSubTypes.Type(name = "tour", value = TourSnippet.class),
        @JsonSubTypes.Type(name = "track", value = TrackSnippet.class),
        @JsonSubTypes.Type(name = "poi", value = PoiSnippet.class),
        @JsonSubTypes.Type(name = "gastro", value = GastronomySnippet.class),
        @JsonSubTypes.Type(name = "webcam", value = WebcamSnippet.class),
        @JsonSubTypes.Type(name = "region", value = RegionSnippet.class),
        @JsonSubTypes.Type(name = "avalancheReport", value = AvalancheReportSnippet.class),
        @JsonSubTypes.Type(name = "comment", value = CommentSnippet.class),
        @JsonSubTypes.Type(name = "condition", value = ConditionSnippet.class),
        @JsonSubTypes.Type(name = "event", value = EventSnippet.class),
        @JsonSubTypes.Type(name = "lodging", value = LodgingSnippet.class),
        @JsonSubTypes.Type(name = "offer", value = OfferSnippet.class),
        @JsonSubTypes.Type(name = "story", value = StorySnippet.class),
        @JsonSubTypes.Type(name = "skiresort", value = SkiResortSnippet.class),
        @JsonSubTypes.Type(name = "literature", value = LiteratureSnippet.class),
        @JsonSubTypes.Type(name = "list", value = BasketSnippet.class),
        @JsonSubTypes.Type(name = "hut", value = HutSnippet.class),
        @JsonSubTypes.Type(name = "user", value = UserSnippet.class),
        @JsonSubTypes.Type(name = "organisation", value = OrganizationSnippet.class),
        @JsonSubTypes.Type(name = "guide", value = GuideSnippet.class),
        @JsonSubTypes.Type(name = "landingpage", value = LandingPageSnippet.class),
        @JsonSubTypes.Type(name = "knowledgepage", value = KnowledgePageSnippet.class),
        @JsonSubTypes.Type(name = "custompage", value = CustomPageSnippet.class),
        @JsonSubTypes.Type(name = "facility", value = FacilitySnippet.class),
        @JsonSubTypes.Type(name = "task", value = TaskSnippet.class),
        @JsonSubTypes.Type(name = "image", value = ImageSnippet.class),
        @JsonSubTypes.Type(name = "document", value = DocumentSnippet.class),
        @JsonSubTypes.Type(name = "accessibilityReport", value = AccessibilityReportSnippet.class),
        @JsonSubTypes.Type(name = "challenge", value = ChallengeSnippet.class),
        @JsonSubTypes.Type(name = "socialgroup", value = SocialGroupSnippet.class),
        @JsonSubTypes.Type(name = "teamactivity", value = TeamActivitySnippet.class),
        @JsonSubTypes.Type(name = "mountainLift", value = MountainLiftSnippet.class),
        @JsonSubTypes.Type(name = "crosscountryskirun", value = CrossCountrySkiRunSnippet.class),
        @JsonSubTypes.Type(name = "slope", value = SkiRunSnippet.class),
        @JsonSubTypes.Type(name = "sledgingtrack", value = SledgingTrackSnippet.class),
        @JsonSubTypes.Type(name = "snowshoeingtrack", value = SnowShoeingTrackSnippet.class),
        @JsonSubTypes.Type(name = "winterhikingtrack", value = WinterHikingTrackSnippet.class)
})
public interface OoiSnippet extends Identifiable, Validatable {

    OoiType getType();

    String getTitle();

    Category getCategory();

    ApiLocation getPoint();

    IdObject getPrimaryImage();

    RelatedRegion getPrimaryRegion();

    CommunityInfo getCommunityInfo();

    Meta getMeta();

    // Counterpart of set(String, Object) on OoiSnippetBuilder.
    Object get(String key);

    // Raw type: through it, the setters return a raw OoiSnippetBuilder and build() returns an
    // OoiSnippet, so the concrete class is lost unless the caller casts. Ooi narrows this return
    // type.
    OoiSnippetBuilder newBuilder();

    // Each implementing class calls, on the action, the handle overload for its own class.
    void apply(OoiSnippetAction action);
}

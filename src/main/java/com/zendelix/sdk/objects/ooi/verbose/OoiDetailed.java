/*
 * Common contract for the detailed objects and the entry point for reading any of them from JSON.
 * Jackson reads the existing type property, matches its value against the names in the subtype
 * list and deserializes into that class, which then uses its own builder. Every implementation
 * exposes images, texts, coordinates and a winter flag. Each can also reduce itself to a snippet
 * with asSnippet(), hand out a builder for modification, and accept an OoiDetailedAction through
 * apply.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder;

import java.util.List;

/**
 * EXISTING_PROPERTY with visible = true treats type as an ordinary field of each object. It
 * selects the subclass and is still passed on to that class's deserializer instead of being
 * consumed.
 */
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "type",
		visible = true,
		defaultImpl = NoClass.class
)
@JsonSubTypes({
			// Names are matched exactly and sometimes differ from class names: slope maps to
			// SkiRun, list to Basket and organisation to Organization. A document whose type is
			// mountainLift becomes a MountainLift.
			@JsonSubTypes.Type(name = "tour", value = Tour.class),
			@JsonSubTypes.Type(name = "track", value = Track.class),
			@JsonSubTypes.Type(name = "poi", value = Poi.class),
			@JsonSubTypes.Type(name = "gastro", value = Gastronomy.class),
			@JsonSubTypes.Type(name = "webcam", value = Webcam.class),
			@JsonSubTypes.Type(name = "region", value = Region.class),
			@JsonSubTypes.Type(name = "avalancheReport", value = AvalancheReport.class),
			@JsonSubTypes.Type(name = "comment", value = Comment.class),
			@JsonSubTypes.Type(name = "condition", value = Condition.class),
			@JsonSubTypes.Type(name = "event", value = Event.class),
			@JsonSubTypes.Type(name = "lodging", value = Lodging.class),
			@JsonSubTypes.Type(name = "offer", value = Offer.class),
			@JsonSubTypes.Type(name = "story", value = Story.class),
			@JsonSubTypes.Type(name = "skiresort", value = SkiResort.class),
			@JsonSubTypes.Type(name = "literature", value = Literature.class),
			@JsonSubTypes.Type(name = "list", value = Basket.class),
			@JsonSubTypes.Type(name = "hut", value = Hut.class),
			@JsonSubTypes.Type(name = "user", value = User.class),
			@JsonSubTypes.Type(name = "organisation", value = Organization.class),
			@JsonSubTypes.Type(name = "guide", value = Guide.class),
			@JsonSubTypes.Type(name = "landingpage", value = LandingPage.class),
			@JsonSubTypes.Type(name = "knowledgepage", value = KnowledgePage.class),
			@JsonSubTypes.Type(name = "custompage", value = CustomPage.class),
			@JsonSubTypes.Type(name = "facility", value = Facility.class),
			@JsonSubTypes.Type(name = "task", value = Task.class),
			@JsonSubTypes.Type(name = "image", value = Image.class),
			@JsonSubTypes.Type(name = "document", value = Document.class),
			@JsonSubTypes.Type(name = "accessibilityReport", value = AccessibilityReport.class),
			@JsonSubTypes.Type(name = "challenge", value = Challenge.class),
			@JsonSubTypes.Type(name = "socialgroup", value = SocialGroup.class),
			@JsonSubTypes.Type(name = "teamactivity", value = TeamActivity.class),
			@JsonSubTypes.Type(name = "mountainLift", value = MountainLift.class),
			@JsonSubTypes.Type(name = "crosscountryskirun", value = CrossCountrySkiRun.class),
			@JsonSubTypes.Type(name = "slope", value = SkiRun.class),
			@JsonSubTypes.Type(name = "sledgingtrack", value = SledgingTrack.class),
			@JsonSubTypes.Type(name = "snowshoeingtrack", value = SnowShoeingTrack.class),
			@JsonSubTypes.Type(name = "winterhikingtrack", value = WinterHikingTrack.class)
	}
)
public interface OoiDetailed
		extends OoiSnippet
{
	@JsonIgnore
	OoiSnippet asSnippet();

	// MountainLift, Offer and Organization narrow this to their own Builder, which is both an
	// OoiSnippetBuilder and an OoiDetailedBuilder.
	@Override
	OoiSnippetBuilder newBuilder();

	// The parent fixes newBuilder to OoiSnippetBuilder, so this separately named method exposes
	// the detailed builder. Every detailed class's builder is an OoiDetailedBuilder.
	default OoiDetailedBuilder<?, ? extends OoiDetailed> newDetailedBuilder() {
		// The cast fails with ClassCastException at run time if an implementation's builder is not
		// an OoiDetailedBuilder. MountainLift, Offer and Organization override this method and
		// return newBuilder() directly.
		return (OoiDetailedBuilder<?, ? extends OoiDetailed>) newBuilder();
	}

	// Each implementation calls action.handle(this), so the action runs the overload for its
	// concrete type.
	void apply(OoiDetailedAction action);

	List<CoordinatesItem> getCoordinates();

	List<Image> getImages();

	Texts getTexts();

	// Annotated here so the flag is written under the name isWinter rather than the name Jackson
	// would derive from an is-prefixed boolean getter.
	@JsonProperty("isWinter")
	boolean isWinter();
}

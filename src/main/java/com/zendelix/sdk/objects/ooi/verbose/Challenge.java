/*
 * Models a challenge item in full detail and provides the fluent builder that creates it, either
 * from code or as Jackson's deserialization target through @JsonDeserialize. Values flow from JSON
 * keys or setter calls into the Builder's fields. build() then hands the builder to the private
 * constructor, which reads each field once into final fields. newBuilder() goes the other way,
 * seeding a Builder from an existing challenge so a changed one can be built. Coordinates and the
 * winter flag are not kept: their getters return fixed values and their setters only print a
 * notice.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed challenge object.
 *
 * @see Builder
 */
@JsonDeserialize(builder = Challenge.Builder.class)
public class Challenge
        extends ChallengeSnippet
        implements OoiDetailed {

    private final String mAdditionalRulesUrl;
    private final String mPrizeButtonText;
    private final String mPrizeButtonUrl;

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<RelatedRegion> mRegions;

    /**
     * Only reachable through Builder.build(). super(builder) runs first so the snippet-level
     * fields are filled from the same builder before the detailed ones are read.
     */
    private Challenge(Builder builder) {
        super(builder);

        mAdditionalRulesUrl = builder.mAdditionalRulesUrl;

        // Images and regions pass through CollectionUtils.safeCopy, while texts and the three
        // strings are taken as the builder holds them.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mPrizeButtonText = builder.mPrizeButtonText;
        mPrizeButtonUrl = builder.mPrizeButtonUrl;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * Link to the additional rules of the challenge.
     */
    public String getAdditionalRulesUrl() {
        return mAdditionalRulesUrl;
    }

    /**
     * The text of the prize button.
     */
    public String getPrizeButtonText() {
        return mPrizeButtonText;
    }

    /**
     * The link of the prize button.
     */
    public String getPrizeButtonUrl() {
        return mPrizeButtonUrl;
    }

    /**
     * List of regions associated with the challenge.
     */
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    /**
     * Because this is typed as Challenge here, the compiler picks the handle overload for
     * Challenge, so the action reacts to the concrete detailed type.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * Always null, since a challenge keeps no coordinates; callers must check for null rather than
     * expect an empty list.
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return null;
    }

    /**
     * Fixed to false and still written under the isWinter key. Whatever the builder received for
     * that key has no effect here.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return false;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public OoiDetailedBuilder newDetailedBuilder() {
        return newBuilder();
    }

    /**
     * Builds a ChallengeSnippet through the snippet builder's copy constructor, seeded from this
     * object.
     */
    @Override
    public ChallengeSnippet asSnippet() {
        return new ChallengeSnippet.Builder(this).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The Builder for {@link Challenge} objects.
     */
    public static final class Builder
            extends ChallengeSnippet.ChallengeBaseBuilder<Builder, Challenge>
            implements OoiDetailedBuilder<Builder, Challenge> {

        private String mAdditionalRulesUrl;

        private List<Image> mImages;
        private Texts mTexts;
        private List<RelatedRegion> mRegions;
        private String mPrizeButtonText;
        private String mPrizeButtonUrl;

        /**
         * Jackson also enters through this no-argument constructor when deserializing, so every
         * parsed challenge gets the CHALLENGE type before any JSON key is applied.
         */
        public Builder() {
            // Fix the ooi type
            type(OoiType.CHALLENGE);

            // Images start as an empty list so addImage and removeImage have a list to work on
            // without a prior images() call. Texts and regions stay null until they are set.
            mImages = new ArrayList<>();
        }

        public Builder(Challenge copy) {
            super(copy);

            mAdditionalRulesUrl = copy.mAdditionalRulesUrl;

            mImages = CollectionUtils.safeCopy(copy.mImages);
            mTexts = copy.mTexts;
            mRegions = CollectionUtils.safe(copy.mRegions);
            mPrizeButtonText = copy.mPrizeButtonText;
            mPrizeButtonUrl = copy.mPrizeButtonUrl;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        /**
         * Delegates placement to OoiUtils with the builder's current images list. After
         * images(list), that is the caller's own list object, because images() stores the
         * reference as given.
         */
        @Override
        public Builder addImage(Image image, boolean atFront) {
            OoiUtils.addImage(mImages, image, atFront);
            return self();
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return self();
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts value) {
            mTexts = value;
            return this;
        }

        /**
         * Ignores the value and prints a notice to standard error instead of throwing, so JSON
         * carrying isWinter still deserializes. The built challenge reports false.
         */
        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean value) {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        @JsonProperty("additionalRulesUrl")
        public Builder additionalRulesUrl(String additionalRulesUrl) {
            mAdditionalRulesUrl = additionalRulesUrl;
            return this;
        }

        /**
         * Replaces the whole list, so images added earlier through addImage are dropped.
         */
        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            mImages = images;
            return this;
        }

        /**
         * Like isWinter, the value is discarded with a notice on standard error, so
         * getCoordinates() stays null.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        @JsonProperty("prizeButtonText")
        public Builder prizeButtonText(String prizeButtonText) {
            mPrizeButtonText = prizeButtonText;
            return this;
        }

        @JsonProperty("prizeButtonUrl")
        public Builder prizeButtonUrl(String prizeButtonUrl) {
            mPrizeButtonUrl = prizeButtonUrl;
            return this;
        }

        /**
         * Each call creates a new Challenge from the builder's current state.
         */
        @Override
        public Challenge build() {
            return new Challenge(this);
        }
    }
}

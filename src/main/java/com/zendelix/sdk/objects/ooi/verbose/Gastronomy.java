/*
 * Holds the full detail record of a gastronomy object on top of the snippet fields inherited from
 * GastronomySnippet, built either by hand or by Jackson, which the class-level annotation points
 * at the nested Builder. Jackson calls the annotated Builder setters for each matching JSON key
 * and then build(), whose private constructor reads every builder field. The finished object has
 * only final fields and getters; to change a value, newBuilder() seeds a Builder from it, the
 * caller sets new values and build() yields a second instance. asSnippet() converts back to the
 * snippet type, and apply() hands the object to a visitor-style action.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.Media;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose gastronomy type.
 *
 * @see OoiDetailed
 * @see Ooi
 */
@JsonDeserialize(builder = Gastronomy.Builder.class)
public class Gastronomy
    extends GastronomySnippet
    implements OoiDetailed
{

    /**
     * Set once in the constructor from the builder; list fields receive the result of
     * CollectionUtils.safeCopy, while the other fields take the builder's reference as is. Object
     * fields such as mTexts, mContact and mMedia are null when the builder never set them; what
     * the list fields hold in that case depends on CollectionUtils.safeCopy.
     */
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final List<RelatedRegion> mRegions;
    /**
     * False unless the builder's isWinter(true) was called, since a boolean builder field starts
     * as false.
     */
    private final boolean mIsWinter;
    private final Contact mContact;
    private final List<IdObject> mTourRecommendations;
    private final List<IdObject> mAccessibilityReports;
    private final boolean mIsDestination;
    private final String mCountryCode;
    private final Media mMedia;
    private final List<MapContentOption> mMapContentOptions;
    private final List<IdObject> mRecommendations;
    private final IdObject mLogoImage;

    /**
     * Private, so instances come only from Builder.build(); super(builder) lets GastronomySnippet
     * take the snippet-level values first, then each detail field is read from the same builder.
     */
    private Gastronomy(Builder builder)
    {
        super(builder);
        // Lists go through CollectionUtils.safeCopy, while Texts, Contact, Media, the logo
        // IdObject and the country code are stored as the same references the builder held.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mContact = builder.mContact;
        mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
        mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
        mIsDestination = builder.mIsDestination;
        mCountryCode = builder.mCountryCode;
        mMedia = builder.mMedia;
        mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
        mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
        mLogoImage = builder.mLogoImage;
    }

    /**
     * Returns an object of the snippet type rather than this one: the snippet builder is seeded
     * from this instance and builds a new GastronomySnippet.
     */
    @Override
    public GastronomySnippet asSnippet()
    {
        return new GastronomySnippet.Builder(this).build();
    }

    /**
     * Satisfies OoiDetailed with a wildcard-typed builder by delegating to newBuilder(), so both
     * give a Builder copied from this instance.
     */
    @Override
    public OoiDetailedBuilder<?, ?> newDetailedBuilder()
    {
        return newBuilder();
    }

    /**
     * The Builder copy constructor takes every snippet and detail value from this object, so
     * building it unchanged yields a new Gastronomy carrying this object's values.
     */
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Create a new empty builder.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Calls action.handle with the static type Gastronomy, so Java picks the handle overload that
     * best matches Gastronomy; this lets an action branch on the concrete detail type without
     * instanceof checks.
     */
    @Override
    public void apply(OoiDetailedAction action)
    {
        action.handle(this);
    }

    /**
     * Returns the accessibility reports of this object.
     */
    public List<IdObject> getAccessibilityReports()
    {
        return mAccessibilityReports;
    }

    /**
     * Returns contact information.
     */
    public Contact getContact()
    {
        return mContact;
    }

    /**
     * Returns the coordinates of this object.
     */
    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    /**
     * Returns the ISO country code for the location.
     */
    public String getCountryCode()
    {
        return mCountryCode;
    }

    /**
     * Returns this object's images.
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * Returns the logo's image info.
     */
    public IdObject getLogoImage()
    {
        return mLogoImage;
    }

    /**
     * Returns enabled map content options.
     */
    public List<MapContentOption> getMapContentOptions()
    {
        return mMapContentOptions;
    }

    /**
     * Returns media information.
     */
    public Media getMedia()
    {
        return mMedia;
    }

    /**
     * Returns gastronomy recommendations.
     */
    public List<IdObject> getRecommendations()
    {
        return mRecommendations;
    }

    /**
     * Returns related regions.
     */
    public List<RelatedRegion> getRegions()
    {
        return mRegions;
    }

    /**
     * Returns this object's texts.
     */
    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    /**
     * Returns tour recommendations.
     */
    public List<IdObject> getTourRecommendations()
    {
        return mTourRecommendations;
    }

    /**
     * Is true if this object is marked as destination.
     */
    @JsonProperty("isDestination")
    public boolean isDestination()
    {
        // The annotation fixes the JSON key as "isDestination"; without it Jackson would derive
        // "destination" from the is-prefixed getter name.
        return mIsDestination;
    }

    /**
     * Is true if this object is marked as a winter object.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        // As with isDestination, the annotation keeps the key "isWinter", matching the Builder
        // setter of the same name.
        return mIsWinter;
    }

    /**
     * Mutable counterpart that collects values before build(); the generic parameters let
     * inherited GastroBaseBuilder setters return Builder, with self() supplying this, so chained
     * calls keep access to the setters declared here.
     */
    public static final class Builder
        extends GastroBaseBuilder<Builder, Gastronomy>
        implements OoiDetailedBuilder<Builder, Gastronomy>
    {
        /**
         * Mirrors the Gastronomy fields one for one; setters store the argument as given, so a
         * list passed to a setter stays the caller's list until build() passes it through
         * CollectionUtils.safeCopy.
         */
        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private List<RelatedRegion> mRegions;
        private boolean mIsWinter;
        private Contact mContact;
        private List<IdObject> mTourRecommendations;
        private List<IdObject> mAccessibilityReports;
        private boolean mIsDestination;
        private String mCountryCode;
        private Media mMedia;
        private List<MapContentOption> mMapContentOptions;
        private List<IdObject> mRecommendations;
        private IdObject mLogoImage;

        /**
         * Used by Gastronomy.builder() and by Jackson, since the class annotation names this
         * builder.
         */
        public Builder()
        {
            super();
            // Presets the GASTRONOMY type, so objects built from an empty builder, or from JSON
            // without a type, carry the right type.
            type(OoiType.GASTRONOMY);
            // Only mImages starts as an empty list, so addImage and removeImage can be called on a
            // fresh builder; the other lists stay null until set.
            mImages = new ArrayList<>();
        }

        /**
         * Seeds a builder from an existing Gastronomy: super(copyFrom) takes the snippet values,
         * lists pass through CollectionUtils.safeCopy and the other fields are shared by
         * reference.
         */
        public Builder(Gastronomy copyFrom)
        {
            super(copyFrom);
            mImages = CollectionUtils.safeCopy(copyFrom.mImages);
            mTexts = copyFrom.mTexts;
            mCoordinates = CollectionUtils.safeCopy(copyFrom.mCoordinates);
            mRegions = CollectionUtils.safeCopy(copyFrom.mRegions);
            mIsWinter = copyFrom.mIsWinter;
            mContact = copyFrom.mContact;
            mTourRecommendations = CollectionUtils.safeCopy(copyFrom.mTourRecommendations);
            mAccessibilityReports = CollectionUtils.safeCopy(copyFrom.mAccessibilityReports);
            mIsDestination = copyFrom.mIsDestination;
            mCountryCode = copyFrom.mCountryCode;
            mMedia = copyFrom.mMedia;
            mMapContentOptions = CollectionUtils.safeCopy(copyFrom.mMapContentOptions);
            mRecommendations = CollectionUtils.safeCopy(copyFrom.mRecommendations);
            mLogoImage = copyFrom.mLogoImage;
        }

        /**
         * The accessibility reports of this object.
         */
        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(List<IdObject> accessibilityReports)
        {
            mAccessibilityReports = accessibilityReports;
            return this;
        }

        /**
         * Contact information.
         */
        @JsonProperty("contact")
        public Builder contact(Contact contact)
        {
            mContact = contact;
            return this;
        }

        /**
         * The coordinates of this object.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            mCoordinates = coordinates;
            return this;
        }

        /**
         * The ISO country code for the location.
         */
        @JsonProperty("countryCode")
        public Builder countryCode(String countryCode)
        {
            mCountryCode = countryCode;
            return this;
        }

        /**
         * This object's images.
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            // Replaces the list reference itself, so later addImage or removeImage calls work on
            // the list passed here; passing null leaves mImages null for those calls.
            mImages = images;
            return this;
        }

        /**
         * True if this object is marked as destination.
         */
        @JsonProperty("isDestination")
        public Builder isDestination(boolean isDestination)
        {
            mIsDestination = isDestination;
            return this;
        }

        /**
         * True if this object is marked as a winter object.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            mIsWinter = isWinter;
            return this;
        }

        /**
         * The logo's image info.
         */
        @JsonProperty("logoImage")
        public Builder logoImage(IdObject logoImage)
        {
            mLogoImage = logoImage;
            return this;
        }

        /**
         * Enabled map content options.
         */
        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(List<MapContentOption> mapContentOptions)
        {
            mMapContentOptions = mapContentOptions;
            return this;
        }

        /**
         * Media information.
         */
        @JsonProperty("media")
        public Builder media(Media media)
        {
            mMedia = media;
            return this;
        }

        /**
         * Gastronomy recommendations.
         */
        @JsonProperty("recommendations")
        public Builder recommendations(List<IdObject> recommendations)
        {
            mRecommendations = recommendations;
            return this;
        }

        /**
         * Related regions.
         */
        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            mRegions = regions;
            return this;
        }

        /**
         * This object's texts.
         */
        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            mTexts = texts;
            return this;
        }

        /**
         * Tour recommendations.
         */
        @JsonProperty("tourRecommendations")
        public Builder tourRecommendations(List<IdObject> tourRecommendations)
        {
            mTourRecommendations = tourRecommendations;
            return this;
        }

        /**
         * Removes the given image from the object's images.
         */
        @Override
        public Builder removeImage(Image image)
        {
            // Edits mImages through OoiUtils and returns this for chaining.
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        /**
         * Convenience method to add the image. Checks if the image already exists, replaces
         * the image in this case. Use {@link #addImage(Image, boolean)} to explicitly
         * set the <code>replaceExisting</code> flag
         *
         * @see #addImage(Image, boolean)
         */
        @Override
        public Builder addImage(Image image)
        {
            // Defaults replaceExisting to true, so an image already present is swapped for the
            // given one.
            return addImage(image, true);
        }

        /**
         * Convenience method to add the image. Checks if the image exists, replaces the
         * image (only when <code>replaceExisting</code> is true) or discards it (false).
         */
        @Override
        public Builder addImage(Image image, boolean replaceExisting)
        {
            // Both addImage overloads end here; OoiUtils decides how an existing image is
            // detected.
            OoiUtils.addImage(mImages, image, replaceExisting);
            return this;
        }

        @Override
        public Gastronomy build()
        {
            // Each call creates a new Gastronomy from the current builder state, so one builder
            // can produce several instances.
            return new Gastronomy(this);
        }

        /**
         * Returns this so GastroBaseBuilder's generic setters can return the concrete Builder
         * type.
         */
        @Override
        public Builder self()
        {
            return this;
        }
    }

}

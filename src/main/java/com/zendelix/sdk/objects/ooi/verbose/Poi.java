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
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An OI of type {@code poi}.
 */
@JsonDeserialize(builder = Poi.Builder.class)
public class Poi
    extends PoiSnippet
    implements OoiDetailed {

    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    private final List<RelatedRegion> mRegions;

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
     * Collection fields go through CollectionUtils.safeCopy, but Texts, Contact, Media and the
     * logo IdObject are assigned as plain references. Those objects are therefore shared between
     * the builder and every Poi it builds.
     */
    private Poi(final Builder builder) {
        super(builder);
        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mTexts = builder.mTexts;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        this.mRegions = CollectionUtils.safeCopy(builder.mRegions);
        this.mIsWinter = builder.mIsWinter;
        this.mContact = builder.mContact;
        this.mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
        this.mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
        this.mIsDestination = builder.mIsDestination;
        this.mCountryCode = builder.mCountryCode;
        this.mMedia = builder.mMedia;
        this.mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
        this.mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
        this.mLogoImage = builder.mLogoImage;
    }

    /**
     * Passing this with the static type Poi makes the compiler choose the handle overload for a
     * Poi argument. That is why apply is declared here and not only in a supertype.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * Links to accessibility reports for this POI.
     *
     * @return the list of accessibility reports
     */
    public List<IdObject> getAccessibilityReports() {
        return mAccessibilityReports;
    }

    /**
     * Contact information for this POI.
     *
     * @return the contact information
     */
    public Contact getContact() {
        return mContact;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * The country code of this POI.
     *
     * @return the country code
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * The logo image of this POI.
     *
     * @return an OAI for the logo image of the POI
     */
    public IdObject getLogoImage() {
        return mLogoImage;
    }

    /**
     * The map content options of this POI.
     *
     * @return the list of map content options
     */
    public List<MapContentOption> getMapContentOptions() {
        return mMapContentOptions;
    }

    /**
     * The media object of this POI.
     *
     * @return the media
     */
    public Media getMedia() {
        return mMedia;
    }

    /**
     * Links to recommendations for this POI.
     *
     * @return the list of recommendations
     */
    public List<IdObject> getRecommendations() {
        return mRecommendations;
    }

    /**
     * The regions related to this POI.
     *
     * @return the regions
     */
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * Links to tour recommendations for this POI.
     *
     * @return the list of tour recommendations
     */
    public List<IdObject> getTourRecommendations() {
        return mTourRecommendations;
    }

    /**
     * Tells if the POI is a destination.
     *
     * @return whether the POI is a destination
     */
    @JsonProperty(value = "isDestination")
    public boolean isDestination() {
        // The explicit name keeps the key "isDestination". Jackson would otherwise name a boolean
        // is-getter "destination", and Builder.isDestination reads "isDestination".
        return mIsDestination;
    }

    /**
     * The explicit name keeps the "is" prefix, so the key written matches the one Builder.isWinter
     * reads when the JSON is turned back into a Poi.
     */
    @Override
    @JsonProperty(value = "isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    /* builder for this object */

    /**
     * A builder for Poi objects.
     */
    public static final class Builder
        extends PoiBaseBuilder<Builder, Poi>
        implements OoiDetailedBuilder<Builder, Poi> {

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
         * Creates a builder instance with an empty list of images.
         */
        public Builder() {
            super();

            // The type is set here, so a Poi from a fresh builder reports OoiType.POI unless
            // type(...) is called again later.
            type(OoiType.POI);
            // Only the image list starts non-null, so addImage and removeImage have a list to work
            // on. Every other list stays null until it is set.
            this.mImages = new ArrayList<>();
        }

        /**
         * Creates a builder instance initialized with the given Poi.
         *
         * @param poi the initial Poi instance.
         */
        public Builder(final Poi poi) {
            // Seeds every field from an existing Poi. newBuilder() relies on this so a changed Poi
            // can be built from an existing one. The source Poi's fields are final and are never
            // reassigned.
            super(poi);
            this.mImages = CollectionUtils.safeCopy(poi.mImages);
            this.mTexts = poi.mTexts;
            this.mCoordinates = CollectionUtils.safeCopy(poi.mCoordinates);
            this.mRegions = CollectionUtils.safeCopy(poi.mRegions);
            this.mIsWinter = poi.mIsWinter;
            this.mContact = poi.mContact;
            this.mTourRecommendations = CollectionUtils.safeCopy(poi.mTourRecommendations);
            this.mAccessibilityReports = CollectionUtils.safeCopy(poi.mAccessibilityReports);
            this.mIsDestination = poi.mIsDestination;
            this.mCountryCode = poi.mCountryCode;
            this.mMedia = poi.mMedia;
            this.mMapContentOptions = CollectionUtils.safeCopy(poi.mMapContentOptions);
            this.mRecommendations = CollectionUtils.safeCopy(poi.mRecommendations);
            this.mLogoImage = poi.mLogoImage;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Builder addImage(final Image image, final boolean toFront) {
            // toFront tells OoiUtils.addImage where to place the image in mImages. A later
            // images(...) call replaces the whole list, including images added here.
            OoiUtils.addImage(this.mImages, image, toFront);
            return self();
        }

        /**
         * This list is expected as in the description.
         *
         * @param accessibilityReports the new list or null to remove it
         * @return this instance
         */
        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(final List<IdObject> accessibilityReports) {
            this.mAccessibilityReports = accessibilityReports;
            return self();
        }

        /**
         * This object is expected as in the description.
         *
         * @param contact the new object or null to remove it
         * @return this instance
         */
        @JsonProperty("contact")
        public Builder contact(final Contact contact) {
            this.mContact = contact;
            return self();
        }

        /**
         * The value is expected as in the description.
         *
         * @param countryCode the new value or null to remove it
         * @return this instance
         */
        @JsonProperty("countryCode")
        public Builder countryCode(final String countryCode) {
            this.mCountryCode = countryCode;
            return self();
        }

        /**
         * The value is expected as in the description.
         *
         * @param destination the new value
         * @return this instance
         */
        @JsonProperty("isDestination")
        public Builder isDestination(final boolean destination) {
            this.mIsDestination = destination;
            return self();
        }

        /**
         * This object is expected as in the description.
         *
         * @param logoImage the new object or null to remove it
         * @return this instance
         */
        @JsonProperty("logoImage")
        public Builder logoImage(final IdObject logoImage) {
            this.mLogoImage = logoImage;
            return self();
        }

        /**
         * This list is expected as in the description.
         *
         * @param externalMapContentOptions the new list or null to remove it
         * @return this instance
         */
        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(final List<MapContentOption> externalMapContentOptions) {
            this.mMapContentOptions = externalMapContentOptions;
            return self();
        }

        /**
         * This object is expected as in the description.
         *
         * @param media the new object or null to remove it
         * @return this instance
         */
        @JsonProperty("media")
        public Builder media(final Media media) {
            this.mMedia = media;
            return self();
        }

        /**
         * This list is expected as in the description.
         *
         * @param recommendations the new list or null to remove it
         * @return this instance
         */
        @JsonProperty("recommendations")
        public Builder recommendations(final List<IdObject> recommendations) {
            this.mRecommendations = recommendations;
            return self();
        }

        /**
         * This list is expected as in the description.
         *
         * @param regions the new list or null to remove it
         * @return this instance
         */
        @JsonProperty("regions")
        public Builder regions(final List<RelatedRegion> regions) {
            this.mRegions = regions;
            return self();
        }

        /**
         * This list is expected as in the description.
         *
         * @param tourRecommendations the new list or null to remove it
         * @return this instance
         */
        @JsonProperty("tourRecommendations")
        public Builder tourRecommendations(final List<IdObject> tourRecommendations) {
            this.mTourRecommendations = tourRecommendations;
            return self();
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            this.mCoordinates = coordinates;
            return self();
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Replaces the list outright, including images added earlier through addImage. Passing
            // null leaves mImages null.
            this.mImages = images;
            return self();
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            this.mIsWinter = isWinter;
            return self();
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(this.mImages, image);
            return self();
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return self();
        }

        @Override
        public Builder addImage(Image image) {
            // The one-argument form always passes toFront = true.
            return addImage(image, true);
        }

        @Override
        public Poi build() {
            // The builder is not changed by building, so it can be edited and built again.
            return new Poi(this);
        }
    }

    /**
     * Untyped variant required by the interface. It delegates to newBuilder() so both start from
     * this POI's values.
     */
    @Override
    public OoiDetailedBuilder newDetailedBuilder() {
        return newBuilder();
    }

    @Override
    public Poi.Builder newBuilder() {
        return new Poi.Builder(this);
    }

    /**
     * Creates a builder instance for such objects.
     *
     * @return the builder instance.
     */
    public static Poi.Builder builder() {
        return new Poi.Builder();
    }

    /**
     * The result is built by PoiSnippet.Builder, so it is a PoiSnippet instance and not a Poi,
     * even though Poi extends PoiSnippet.
     */
    @Override
    public PoiSnippet asSnippet() {
        return new PoiSnippet.Builder(this).build();
    }

}

package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.BedCountInfo;
import com.zendelix.sdk.objects.ooi.Booking;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.HutInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extended properties for {@link OoiType#HUT} ooi types.
 */
@JsonDeserialize(builder = Hut.Builder.class)
public class Hut extends HutSnippet
        implements OoiDetailed {

    /**
     * Collection fields are passed through CollectionUtils.safeCopy in the constructor. The other
     * object fields, such as mTexts, mContact or mLogoImage, are the same references the builder
     * held, so they are shared with the builder and with every Hut built from it.
     */
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final List<RelatedRegion> mRegions;
    private final boolean mIsWinter;
    private final Season mSeason;
    private final BedCountInfo mBedCountInfo;
    private final Contact mContact;
    private final List<IdObject> mAccessibilityReports;
    private final List<IdObject> mTourRecommendations;
    private final List<IdObject> mAccessTours;
    private final List<IdObject> mTransitTours;
    private final LandlordInfo mLandlordInfo;
    private final HolderInfo mHolderInfo;
    private final List<TagGroup> mClassifications;
    private final boolean mIsDestination;
    private final String mCountryCode;
    /**
     * This is 0 when the year was never set, because the builder field is a plain int. There is no
     * separate marker for an unknown year.
     */
    private final int mYearBuilt;
    private final String mClassificationLabel;
    private final Set<HutInfo> mHutInfo;
    private final List<Booking> mBookings;
    private final List<MapContentOption> mMapContentOptions;
    private final List<IdObject> mRecommendations;
    private final IdObject mLogoImage;

    /**
     * This runs after super(builder) has filled the snippet fields. A field added to Builder must
     * also be assigned here and in Builder(Hut), or a newBuilder().build() round trip drops it.
     */
    private Hut(Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mSeason = builder.mSeason;
        mBedCountInfo = builder.mBedCountInfo;
        mContact = builder.mContact;
        mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
        mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
        mAccessTours = CollectionUtils.safeCopy(builder.mAccessTours);
        mTransitTours = CollectionUtils.safeCopy(builder.mTransitTours);
        mLandlordInfo = builder.mLandlordInfo;
        mHolderInfo = builder.mHolderInfo;
        mClassifications = CollectionUtils.safeCopy(builder.mClassifications);
        mIsDestination = builder.mIsDestination;
        mCountryCode = builder.mCountryCode;
        mYearBuilt = builder.mYearBuilt;
        mClassificationLabel = builder.mClassificationLabel;
        mHutInfo = CollectionUtils.safeCopy(builder.mHutInfo);
        mBookings = CollectionUtils.safeCopy(builder.mBookings);
        mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
        mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
        mLogoImage = builder.mLogoImage;
    }

    /**
     * Creates a new builder of the correct type to modify the object.
     *
     * @return a new builder with this object as basis
     *
     * @see Builder
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new empty builder of the correct type to build the object from scratch.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public HutSnippet asSnippet() {
        // HutSnippet.Builder sees this object only as a HutSnippet. The fields declared in Hut are
        // private to it, so the returned snippet carries none of the detail data.
        return new HutSnippet.Builder(this).build();
    }

    /**
     * The related access tours.
     *
     * @return the related tours
     */
    public List<IdObject> getAccessTours() {
        return mAccessTours;
    }

    /**
     * Related accessibility reports.
     *
     * @return the related reports
     */
    public List<IdObject> getAccessibilityReports() {
        return mAccessibilityReports;
    }

    /**
     * The bed count.
     *
     * @return the bed count information
     */
    public BedCountInfo getBedCountInfo() {
        return mBedCountInfo;
    }

    /**
     * The bookings list for the OOI.
     *
     * @return the list of booking data
     *
     * @see Booking for more information about booking data.
     */
    public List<Booking> getBookings() {
        return mBookings;
    }

    /**
     * The hut classification label.
     *
     * @return the classification label
     */
    public String getClassificationLabel() {
        return mClassificationLabel;
    }

    /**
     * The hut classes.
     *
     * @return a list of hut classes
     */
    public List<TagGroup> getClassifications() {
        return mClassifications;
    }

    /**
     * The contact information.
     *
     * @return the contact information for this object
     */
    public Contact getContact() {
        return mContact;
    }

    /**
     * Coordinates of the object.
     *
     * @return the object coordinates
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * The country code.
     *
     * @return the country code
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * The hut holder.
     *
     * @return the holder info
     */
    public HolderInfo getHolderInfo() {
        return mHolderInfo;
    }

    /**
     * List of {@link HutInfo}s.
     *
     * @return all tagged HutInfos
     */
    public Set<HutInfo> getHutInfo() {
        return mHutInfo;
    }

    /**
     * Images related to this Hut.
     *
     * @return the related images
     */
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * The landlord information.
     *
     * @return the landlord related information
     */
    public LandlordInfo getLandlordInfo() {
        return mLandlordInfo;
    }

    /**
     * The Hut logo image.
     *
     * @return the logo image object data
     */
    public IdObject getLogoImage() {
        return mLogoImage;
    }

    /**
     * The map content options of the hut.
     *
     * @return the list of map content options
     */
    public List<MapContentOption> getMapContentOptions() {
        return mMapContentOptions;
    }

    /**
     * List of recommendations.
     *
     * @return the recommendations
     */
    public List<IdObject> getRecommendations() {
        return mRecommendations;
    }

    /**
     * The list of {@link RelatedRegion}s of this {@link Hut}.
     *
     * @return the related regions
     */
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    /**
     * The season.
     *
     * @return the season
     */
    public Season getSeason() {
        return mSeason;
    }

    /**
     * The texts.
     *
     * @return the texts
     */
    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * List of recommended tours.
     *
     * @return the list of recommended tours
     */
    public List<IdObject> getTourRecommendations() {
        return mTourRecommendations;
    }

    /**
     * List of transit tours.
     *
     * @return the list of transit tours
     */
    public List<IdObject> getTransitTours() {
        return mTransitTours;
    }

    /**
     * The year this hut was built.
     *
     * @return the year built
     */
    public int getYearBuilt() {
        return mYearBuilt;
    }

    /**
     * Whether this Hut has a certain {@link HutInfo}.
     *
     * @param hutInfo the HutInfo to compare with
     *
     * @return true if the Hut has the HutInfo, otherwise false
     */
    public boolean hasHutInfo(HutInfo hutInfo) {
        // This returns false, rather than throwing, when no HutInfo set exists.
        return mHutInfo != null && mHutInfo.contains(hutInfo);
    }

    /**
     * Whether this hut is a destination.
     *
     * @return true if this hut is a destination, false otherwise
     */
    @JsonProperty("isDestination")
    public boolean isDestination() {
        return mIsDestination;
    }

    /**
     * Whether or not the object is tagged for winter.
     *
     * @return true if the object is tagged for winter, otherwise false
     */
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Builder for {@link Hut}s.
     */
    public static final class Builder extends HutBaseBuilder<Builder, Hut> implements OoiDetailedBuilder<Builder, Hut> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private List<RelatedRegion> mRegions;
        private boolean mIsWinter;
        private Season mSeason;
        private BedCountInfo mBedCountInfo;
        private Contact mContact;
        private List<IdObject> mAccessibilityReports;
        private List<IdObject> mTourRecommendations;
        private List<IdObject> mAccessTours;
        private List<IdObject> mTransitTours;
        private LandlordInfo mLandlordInfo;
        private HolderInfo mHolderInfo;
        private List<TagGroup> mClassifications;
        private boolean mIsDestination;
        private String mCountryCode;
        private int mYearBuilt;
        private String mClassificationLabel;
        private Set<HutInfo> mHutInfo;
        private List<Booking> mBookings;
        private List<MapContentOption> mMapContentOptions;
        private List<IdObject> mRecommendations;
        private IdObject mLogoImage;

        /**
         * Default constructor.
         */
        public Builder() {
            // The type is fixed here so a Hut built from scratch reports OoiType.HUT. mImages
            // starts as an empty list because addImage and removeImage hand it straight to
            // OoiUtils. The other collections stay null until they are set.
            type(OoiType.HUT);
            mImages = new ArrayList<>();
        }

        /**
         * Creates a new builder with all properties of the given object.
         *
         * @param base the base object
         */
        public Builder(Hut base) {
            super(base);

            // super(base) takes over the inherited snippet fields. The assignments below repeat
            // the Hut constructor's list one for one.
            mImages = CollectionUtils.safeCopy(base.mImages);
            mTexts = base.mTexts;
            mCoordinates = CollectionUtils.safeCopy(base.mCoordinates);
            mRegions = CollectionUtils.safeCopy(base.mRegions);
            mIsWinter = base.mIsWinter;
            mSeason = base.mSeason;
            mBedCountInfo = base.mBedCountInfo;
            mContact = base.mContact;
            mAccessibilityReports = CollectionUtils.safeCopy(base.mAccessibilityReports);
            mTourRecommendations = CollectionUtils.safeCopy(base.mTourRecommendations);
            mAccessTours = CollectionUtils.safeCopy(base.mAccessTours);
            mTransitTours = CollectionUtils.safeCopy(base.mTransitTours);
            mLandlordInfo = base.mLandlordInfo;
            mHolderInfo = base.mHolderInfo;
            mClassifications = CollectionUtils.safeCopy(base.mClassifications);
            mIsDestination = base.mIsDestination;
            mCountryCode = base.mCountryCode;
            mYearBuilt = base.mYearBuilt;
            mClassificationLabel = base.mClassificationLabel;
            mHutInfo = CollectionUtils.safeCopy(base.mHutInfo);
            mBookings = CollectionUtils.safeCopy(base.mBookings);
            mMapContentOptions = CollectionUtils.safeCopy(base.mMapContentOptions);
            mRecommendations = CollectionUtils.safeCopy(base.mRecommendations);
            mLogoImage = base.mLogoImage;
        }

        /**
         * Jackson looks for builder methods prefixed with "with" by default, so each setter names
         * its JSON key explicitly. Each key must match the name the matching getter is written
         * under, or a serialize/deserialize round trip loses the value. Setters store the given
         * object itself; nothing is copied until build().
         */
        @JsonProperty("accessTours")
        public Builder accessTours(List<IdObject> accessTours) {
            this.mAccessTours = accessTours;
            return this;
        }

        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(List<IdObject> accessibilityReports) {
            this.mAccessibilityReports = accessibilityReports;
            return this;
        }

        @JsonProperty("bedCountInfo")
        public Builder bedCountInfo(BedCountInfo bedCountInfo) {
            this.mBedCountInfo = bedCountInfo;
            return this;
        }

        @JsonProperty("bookings")
        public Builder bookings(List<Booking> bookings) {
            this.mBookings = bookings;
            return this;
        }

        @JsonProperty("classificationLabel")
        public Builder classificationLabel(String classificationLabel) {
            this.mClassificationLabel = classificationLabel;
            return this;
        }

        @JsonProperty("classifications")
        public Builder classifications(List<TagGroup> classifications) {
            this.mClassifications = classifications;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            this.mCoordinates = coordinates;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(Contact contact) {
            this.mContact = contact;
            return this;
        }

        @JsonProperty("countryCode")
        public Builder countryCode(String countryCode) {
            this.mCountryCode = countryCode;
            return this;
        }

        @JsonProperty("holderInfo")
        public Builder holderInfo(HolderInfo holderInfo) {
            this.mHolderInfo = holderInfo;
            return this;
        }

        @JsonProperty("hutInfo")
        public Builder hutInfo(Set<HutInfo> hutInfo) {
            // addHutInfo and removeHutInfo change this very set afterwards, so it must be mutable,
            // and the caller sees their edits.
            this.mHutInfo = hutInfo;
            return this;
        }

        public Builder addHutInfo(HutInfo hutInfo) {
            // The set is created lazily, so a builder that never touches hut info keeps a null
            // set. Adding the same HutInfo twice leaves one entry.
            if (mHutInfo == null) {
                mHutInfo = new HashSet<>();
            }
            mHutInfo.add(hutInfo);
            return this;
        }

        public Builder removeHutInfo(HutInfo hutInfo) {
            // There is nothing to remove when no set exists yet, and no empty set is created.
            if (mHutInfo != null) {
                mHutInfo.remove(hutInfo);
            }
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // This replaces the list that addImage and removeImage work on, so later addImage
            // calls modify this caller-supplied list.
            this.mImages = images;
            return this;
        }

        /**
         * This must match the key the getter writes. Hut.isDestination() is annotated with the
         * same name because Jackson would otherwise write a boolean "is" getter as "destination",
         * which this setter would not read back.
         */
        @JsonProperty("isDestination")
        public Builder isDestination(boolean isDestination) {
            this.mIsDestination = isDestination;
            return this;
        }

        /**
         * The key matches the annotated getter Hut.isWinter() for the same reason as
         * isDestination.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            this.mIsWinter = isWinter;
            return this;
        }

        @JsonProperty("landlordInfo")
        public Builder landlordInfo(LandlordInfo landlordInfo) {
            this.mLandlordInfo = landlordInfo;
            return this;
        }

        @JsonProperty("logoImage")
        public Builder logoImage(IdObject logoImage) {
            this.mLogoImage = logoImage;
            return this;
        }

        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(List<MapContentOption> mapContentOptions) {
            this.mMapContentOptions = mapContentOptions;
            return this;
        }

        @JsonProperty("recommendations")
        public Builder recommendations(List<IdObject> recommendations) {
            this.mRecommendations = recommendations;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            this.mRegions = regions;
            return this;
        }

        @JsonProperty("season")
        public Builder season(Season season) {
            this.mSeason = season;
            return this;
        }

        @JsonProperty("tourRecommendations")
        public Builder tourRecommendations(List<IdObject> tourRecommendations) {
            this.mTourRecommendations = tourRecommendations;
            return this;
        }

        @JsonProperty("transitTours")
        public Builder transitTours(List<IdObject> transitTours) {
            this.mTransitTours = transitTours;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return this;
        }

        @JsonProperty("yearBuilt")
        public Builder yearBuilt(int yearBuilt) {
            this.mYearBuilt = yearBuilt;
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // The single-argument form always passes true for withFirstImage; use the two-argument
            // overload to pass false.
            return this.addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean withFirstImage) {
            OoiUtils.addImage(this.mImages, image, withFirstImage);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(this.mImages, image);
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Hut build() {
            return new Hut(this);
        }

    }

    /**
     * Each detailed type overrides this so that handle is compiled against the concrete class and
     * the overload for Hut is chosen.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

}

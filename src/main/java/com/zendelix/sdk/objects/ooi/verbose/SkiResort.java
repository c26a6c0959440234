/*
 * Holds the full detail record of a ski resort on top of the fields inherited from
 * SkiResortSnippet. It is created only through the nested Builder, which Jackson also uses to read
 * JSON. Setters or JSON properties fill the Builder, build() hands it to the private constructor,
 * and newBuilder() loads an existing resort back into a fresh Builder for edits. asSnippet()
 * narrows a resort to its snippet type, and apply() passes it to an OoiDetailedAction. Getters
 * return the stored fields themselves, so callers receive the same list and set objects the resort
 * holds.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.FamilyInfo;
import com.zendelix.sdk.objects.ooi.InfogramInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.SkiPass;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ski resort data object
 *
 * @see SkiResortSnippet
 * @see OoiDetailed
 */
@JsonDeserialize(builder = SkiResort.Builder.class)
public class SkiResort extends SkiResortSnippet implements OoiDetailed {

    @NonNull
    private final List<IdObject> mAccessibilityReports;

    @Nullable
    private final Contact mContact;

    @NonNull
    private final List<CoordinatesItem> mCoordinates;

    @Nullable
    private final String mCountryCode;

    /**
     * Unlike a null list, a null set has a defined meaning inside this class: hasFamilyInfo treats
     * it as holding no values and answers false.
     */
    @Nullable
    private final Set<FamilyInfo> mFamilyInfo;

    @NonNull
    private final List<Image> mImages;

    @Nullable
    private final InfogramInfo mInfogramInfo;

    /**
     * Read and written under the JSON key isDestination, through the annotations on the getter and
     * on the builder setter.
     */
    private final boolean mIsDestination;

    private final boolean mIsWinter;

    @NonNull
    private final List<IdObject> mLodgings;

    @NonNull
    private final List<IdObject> mOois;

    @NonNull
    private final List<RelatedRegion> mRegions;

    @NonNull
    private final List<IdObject> mRestStops;

    @NonNull
    private final List<SkiPass> mSkiPasses;

    @Nullable
    private final Texts mTexts;

    /**
     * The snippet constructor runs first, so inherited fields come from the same builder. List and
     * set fields pass through CollectionUtils.safeCopy. Contact, Texts, InfogramInfo and the
     * country code are assigned by reference, so a builder reused after build() shares those
     * objects with this resort.
     */
    private SkiResort(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
        mRestStops = CollectionUtils.safeCopy(builder.mRestStops);
        mLodgings = CollectionUtils.safeCopy(builder.mLodgings);
        mSkiPasses = CollectionUtils.safeCopy(builder.mSkiPasses);
        mIsWinter = builder.mIsWinter;
        mContact = builder.mContact;
        mIsDestination = builder.mIsDestination;
        mCountryCode = builder.mCountryCode;
        mInfogramInfo = builder.mInfogramInfo;
        mFamilyInfo = CollectionUtils.safeCopy(builder.mFamilyInfo);
        mOois = CollectionUtils.safeCopy(builder.mOois);
    }

    @NonNull
    @Override
    public SkiResortSnippet asSnippet() {
        // Passes this resort to SkiResortSnippet.Builder and builds the result, so the returned
        // object has the static and runtime type SkiResortSnippet rather than SkiResort.
        return new SkiResortSnippet.Builder(this).build();
    }

    @NonNull
    @Override
    public OoiDetailedBuilder newDetailedBuilder() {
        // Gives the same Builder that newBuilder() makes, typed as the raw OoiDetailedBuilder
        // interface. Code that handles any detailed object can then edit and rebuild it without
        // knowing its class.
        return newBuilder();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        // The fields here are final, so editing the returned builder and calling build() yields a
        // new resort and never reassigns this one.
        return new Builder(this);
    }

    @NonNull
    public static Builder builder() {
        // Returns a new Builder whose type is already set to OoiType.SKIRESORT and whose image
        // list starts empty. It is the same as calling new Builder() directly.
        return new Builder();
    }

    @Override
    public void apply(@NonNull OoiDetailedAction action) {
        // Passes this with static type SkiResort, so Java overload resolution selects the handle
        // variant of OoiDetailedAction that best matches SkiResort.
        action.handle(this);
    }

    /**
     * Returns the list of the accessibility reports.
     */
    @Nullable
    public List<IdObject> getAccessibilityReports() {
        return mAccessibilityReports;
    }

    /**
     * Returns the contact of the ski resort.
     */
    @Nullable
    public Contact getContact() {
        return mContact;
    }

    @Nullable
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * Returns the ISO country code of the ski resort.
     */
    @Nullable
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Returns a set of the family infos.
     * <p>
     * Ski resort infos for family aspects
     */
    @Nullable
    public Set<FamilyInfo> getFamilyInfo() {
        return mFamilyInfo;
    }

    @NonNull
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * Returns the infogram info of the ski resort.
     */
    @Nullable
    public InfogramInfo getInfogramInfo() {
        return mInfogramInfo;
    }

    /**
     * Returns the list of lodgings of the ski resort.
     */
    @Nullable
    public List<IdObject> getLodgings() {
        return mLodgings;
    }

    /**
     * Returns the list of related ooi's.
     */
    @NonNull
    public List<IdObject> getOois() {
        return mOois;
    }

    /**
     * Returns the regions where the resort lies in.
     */
    @Nullable
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    /**
     * Returns the list of rest stops of the ski resort.
     */
    @Nullable
    public List<IdObject> getRestStops() {
        return mRestStops;
    }

    /**
     * Returns the list of ski passes used in the ski resort.
     */
    @Nullable
    public List<SkiPass> getSkiPasses() {
        return mSkiPasses;
    }

    @Nullable
    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * Returns if the {@link SkiResort} is a destination.
     */
    @JsonProperty("isDestination")
    public boolean isDestination() {
        // Jackson would name an is-prefixed boolean getter destination. The annotation keeps the
        // JSON name isDestination, matching the key the builder reads.
        return mIsDestination;
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // Annotated for the same reason as isDestination, so the serialized key is isWinter.
        return mIsWinter;
    }

    /**
     * Checks if the {@link SkiResort} has specific family info.
     *
     * @param familyInfo the family info value to look for
     * @return true if the resort has that specific family info value
     */
    public boolean hasFamilyInfo(@Nullable FamilyInfo familyInfo) {
        // Checks for null before calling contains(), so a resort without a family-info set returns
        // false rather than throwing. For example, a set holding a single value answers true only
        // for that value.
        return mFamilyInfo != null && mFamilyInfo.contains(familyInfo);
    }

    /**
     * Builder class for {@link SkiResort}s.
     *
     * @see SkiResort
     */
    public final static class Builder extends SkiResortBaseBuilder<Builder, SkiResort> implements OoiDetailedBuilder<Builder, SkiResort> {

        @NonNull
        private List<IdObject> mAccessibilityReports;

        @Nullable
        private Contact mContact;

        @NonNull
        private List<CoordinatesItem> mCoordinates;

        @Nullable
        private String mCountryCode;

        @Nullable
        private Set<FamilyInfo> mFamilyInfo;

        @NonNull
        private List<Image> mImages;

        @Nullable
        private InfogramInfo mInfogramInfo;
        private boolean mIsDestination;
        private boolean mIsWinter;

        @NonNull
        private List<IdObject> mLodgings;

        @NonNull
        private List<IdObject> mOois;

        @NonNull
        private List<RelatedRegion> mRegions;

        @NonNull
        private List<IdObject> mRestStops;

        @NonNull
        private List<SkiPass> mSkiPasses;

        @Nullable
        private Texts mTexts;

        /**
         * Tags the object as OoiType.SKIRESORT and starts mImages as an empty ArrayList, so
         * addImage has a list to write into. The other lists and the family-info set stay null
         * until their setters run, and the two flags start false.
         */
        public Builder() {
            type(OoiType.SKIRESORT);
            mImages = new ArrayList<>();
        }

        /**
         * Java requires super(skiResort) to run first; it loads the inherited snippet fields. The
         * lines after it load the detail fields in the same way the SkiResort constructor stores
         * them: collections through CollectionUtils.safeCopy, other references shared.
         */
        public Builder(SkiResort skiResort) {
            super(skiResort);

            mImages = CollectionUtils.safeCopy(skiResort.mImages);
            mTexts = skiResort.mTexts;
            mCoordinates = CollectionUtils.safeCopy(skiResort.mCoordinates);
            mRegions = CollectionUtils.safeCopy(skiResort.mRegions);
            mAccessibilityReports = CollectionUtils.safeCopy(skiResort.mAccessibilityReports);
            mRestStops = CollectionUtils.safeCopy(skiResort.mRestStops);
            mLodgings = CollectionUtils.safeCopy(skiResort.mLodgings);
            mSkiPasses = CollectionUtils.safeCopy(skiResort.mSkiPasses);
            mIsWinter = skiResort.mIsWinter;
            mContact = skiResort.mContact;
            mIsDestination = skiResort.mIsDestination;
            mCountryCode = skiResort.mCountryCode;
            mInfogramInfo = skiResort.mInfogramInfo;
            mFamilyInfo = CollectionUtils.safeCopy(skiResort.mFamilyInfo);
            mOois = CollectionUtils.safeCopy(skiResort.mOois);
        }

        /**
         * Adds the {@link FamilyInfo} to the set of family info attributes.
         *
         * @param familyInfo the family info to add
         * @return the current builder with the added family info attribute
         */
        @NonNull
        public Builder addFamilyInfo(@Nullable FamilyInfo familyInfo) {
            // Creates the set on first use, so add calls work whether or not familyInfo(...) was
            // ever called.
            if (mFamilyInfo == null) {
                mFamilyInfo = new HashSet<>();
            }

            // Under the Set contract, adding a value that is already present leaves the set as it
            // was.
            mFamilyInfo.add(familyInfo);
            return this;
        }

        /**
         * Removes the {@link FamilyInfo} from the set of family info attributes.
         *
         * @param familyInfo the family info to remove
         * @return the current builder with the removed family info attribute
         */
        @NonNull
        public Builder removeFamilyInfo(@Nullable FamilyInfo familyInfo) {
            // If no set exists there is nothing to remove, so the call does nothing and the
            // builder is returned unchanged.
            if (mFamilyInfo != null) {
                mFamilyInfo.remove(familyInfo);
            }

            return this;
        }

        /**
         * @see SkiResort#getAccessibilityReports()
         */
        @NonNull
        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(@Nullable List<IdObject> accessibilityReports) {
            // Replaces the whole list rather than appending to it. A null argument is stored as
            // null and later handed to CollectionUtils.safeCopy in the constructor.
            mAccessibilityReports = accessibilityReports;
            return this;
        }

        /**
         * @see SkiResort#getContact()
         */
        @NonNull
        @JsonProperty("contact")
        public Builder contact(@Nullable Contact contact) {
            mContact = contact;
            return this;
        }

        @Override
        @NonNull
        @JsonProperty("coordinates")
        public Builder coordinates(@Nullable List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        /**
         * @see SkiResort#getCountryCode()
         */
        @NonNull
        @JsonProperty("countryCode")
        public Builder countryCode(@Nullable String countryCode) {
            mCountryCode = countryCode;
            return this;
        }

        /**
         * @see SkiResort#getFamilyInfo()
         */
        @NonNull
        @JsonProperty("familyInfo")
        public Builder familyInfo(@Nullable Set<FamilyInfo> familyInfo) {
            // Replaces any set that addFamilyInfo built earlier. Later addFamilyInfo and
            // removeFamilyInfo calls act directly on the set object passed in here.
            mFamilyInfo = familyInfo;
            return this;
        }

        @Override
        @NonNull
        @JsonProperty("images")
        public Builder images(@Nullable List<Image> images) {
            // Replaces the list that addImage and removeImage write into, so later calls to those
            // methods modify the caller's list object.
            mImages = images;
            return this;
        }

        /**
         * @see SkiResort#getInfogramInfo()
         */
        @NonNull
        @JsonProperty("infogramInfo")
        public Builder infogramInfo(@Nullable InfogramInfo infogramInfo) {
            mInfogramInfo = infogramInfo;
            return this;
        }

        /**
         * Sets the boolean if the {@link SkiResort} is a destination.
         *
         * @param isDestination boolean if the ski resort is a destination
         * @return the current builder with the destination property
         */
        @NonNull
        @JsonProperty("isDestination")
        public Builder isDestination(boolean isDestination) {
            // Carries the same JSON key as the getter, so a value written by isDestination() is
            // read back here.
            mIsDestination = isDestination;
            return this;
        }

        @Override
        @NonNull
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            mIsWinter = isWinter;
            return this;
        }

        /**
         * @see SkiResort#getLodgings()
         */
        @NonNull
        @JsonProperty("lodgings")
        public Builder lodgings(@Nullable List<IdObject> lodgings) {
            mLodgings = lodgings;
            return this;
        }

        /**
         * @see SkiResort#getOois()
         */
        @NonNull
        @JsonProperty("oois")
        public Builder oois(List<IdObject> oois) {
            // The setter for related oois replaces the whole list, in the same way the other list
            // setters do.
            mOois = oois;
            return this;
        }

        /**
         * @see SkiResort#getRegions()
         */
        @NonNull
        @JsonProperty("regions")
        public Builder regions(@Nullable List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        /**
         * @see SkiResort#getRestStops()
         */
        @NonNull
        @JsonProperty("restStops")
        public Builder restStops(@Nullable List<IdObject> restStops) {
            mRestStops = restStops;
            return this;
        }

        /**
         * @see SkiResort#getSkiPasses()
         */
        @NonNull
        @JsonProperty("skiPasses")
        public Builder skiPasses(@Nullable List<SkiPass> skiPasses) {
            mSkiPasses = skiPasses;
            return this;
        }

        @Override
        @NonNull
        @JsonProperty("texts")
        public Builder texts(@Nullable Texts texts) {
            mTexts = texts;
            return this;
        }

        @NonNull
        @Override
        public Builder addImage(@NonNull Image image) {
            // The one-argument form always passes addFirst as true to the two-argument overload.
            return addImage(image, true);
        }

        @NonNull
        @Override
        public SkiResort.Builder addImage(@NonNull Image image, boolean addFirst) {
            // Hands this builder's own mImages list to OoiUtils.addImage, which applies the
            // position choice given by addFirst.
            OoiUtils.addImage(mImages, image, addFirst);
            return this;
        }

        @NonNull
        @Override
        public SkiResort.Builder removeImage(@NonNull Image image) {
            // Like addImage, works on the builder's current mImages list, whichever list
            // images(...) last installed.
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Builder self() {
            // Returns this typed as Builder, the first type argument given to
            // SkiResortBaseBuilder.
            return this;
        }

        @NonNull
        @Override
        public SkiResort build() {
            // Each call constructs a new SkiResort from the builder's current state, so one
            // builder can produce several resorts.
            return new SkiResort(this);
        }
    }
}

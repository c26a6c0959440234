/*
 * Holds a set of optional free-text strings that Jackson reads from one JSON object, one string
 * per known key, and gives them out through read-only getters. Reading goes through the nested
 * Builder: Jackson creates an empty Builder, calls the setter whose @JsonProperty name matches
 * each key it finds, then calls build(). build() hands the Builder to the private constructor,
 * which copies each value into a final field. Code can take the same route by hand with builder(),
 * and newBuilder() returns a Builder preloaded with an instance's values so a changed copy can be
 * made. No field is required or checked.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Texts.Builder.class)
public class Texts {

    /**
     * Every field here is final and assigned once, in the constructor, from the Builder field of
     * the same name. A key missing from the JSON leaves that Builder field null and the null is
     * carried over, so any of these may be null.
     */
    private final String mShort;

    /**
     * Together with mShort, this is one of only two fields whose Builder setter name differs from
     * its JSON key; see Builder.longText and Builder.shortText.
     */
    private final String mLong;

    private final String mDirections;

    private final String mPublicTransit;

    private final String mGettingThere;

    private final String mParking;

    private final String mStartingPoint;

    private final String mSafetyGuidelines;

    private final String mEquipment;

    private final String mTip;

    private final String mAdditionalInformation;

    private final String mDestination;

    private final String mGroundDescription;

    private final String mCrestDescription;

    private final String mBusinessHours;

    private final String mNordicText;

    private final String mSkiText;

    private final String mRecommendedMaps;

    private final String mRecommendedLiterature;

    private final String mAboutMe;

    private final String mKeyDesc;

    private final String mSeminarDesc;

    private final String mWinterRoomDesc;

    private final String mFee;

    private final String mWelcomeText;

    private final String mLocationDescription;

    private final String mPricing;

    private final String mTerms;

    private final String mServices;

    private final String mMenuTitle;

    private final String mWeatherDescription;

    private final String mRiskDescription;

    private final String mHeadline;

    private final String mAvalancheDanger;

    private final String mHighlights;

    private final String mSnowpackStructure;

    private final String mTrend;

    private final String mRules;

    private final String mPrizes;

    private final String mWellnessDescription;

    private final String mSurroundingsDescription;

    private final String mKitchenDescription;

    private final String mRoomsDescription;

    private final String mPlaceOfStartActivity;

    private final String mOnCompletionText;

    /**
     * Private, so instances come only from Builder.build(). It copies every Builder field by name,
     * so a field added to both classes but left out of this list would be null in every instance,
     * JSON reads included. Strings are immutable, so the result shares nothing changeable with the
     * Builder, and later setter calls on that Builder do not reach it.
     */
    private Texts(Builder builder) {
        mShort = builder.mShort;
        mLong = builder.mLong;
        mDirections = builder.mDirections;
        mPublicTransit = builder.mPublicTransit;
        mGettingThere = builder.mGettingThere;
        mParking = builder.mParking;
        mStartingPoint = builder.mStartingPoint;
        mSafetyGuidelines = builder.mSafetyGuidelines;
        mEquipment = builder.mEquipment;
        mTip = builder.mTip;
        mAdditionalInformation = builder.mAdditionalInformation;
        mDestination = builder.mDestination;
        mGroundDescription = builder.mGroundDescription;
        mCrestDescription = builder.mCrestDescription;
        mBusinessHours = builder.mBusinessHours;
        mNordicText = builder.mNordicText;
        mSkiText = builder.mSkiText;
        mRecommendedMaps = builder.mRecommendedMaps;
        mRecommendedLiterature = builder.mRecommendedLiterature;
        mAboutMe = builder.mAboutMe;
        mKeyDesc = builder.mKeyDesc;
        mSeminarDesc = builder.mSeminarDesc;
        mWinterRoomDesc = builder.mWinterRoomDesc;
        mFee = builder.mFee;
        mWelcomeText = builder.mWelcomeText;
        mLocationDescription = builder.mLocationDescription;
        mPricing = builder.mPricing;
        mTerms = builder.mTerms;
        mServices = builder.mServices;
        mMenuTitle = builder.mMenuTitle;
        mWeatherDescription = builder.mWeatherDescription;
        mRiskDescription = builder.mRiskDescription;
        mHeadline = builder.mHeadline;
        mAvalancheDanger = builder.mAvalancheDanger;
        mHighlights = builder.mHighlights;
        mSnowpackStructure = builder.mSnowpackStructure;
        mTrend = builder.mTrend;
        mRules = builder.mRules;
        mPrizes = builder.mPrizes;
        mWellnessDescription = builder.mWellnessDescription;
        mSurroundingsDescription = builder.mSurroundingsDescription;
        mKitchenDescription = builder.mKitchenDescription;
        mRoomsDescription = builder.mRoomsDescription;
        mPlaceOfStartActivity = builder.mPlaceOfStartActivity;
        mOnCompletionText = builder.mOnCompletionText;
    }

    /**
     * Returns an empty Builder with every field null. For example,
     * builder().shortText("Intro").build() gives an instance whose getShort() returns "Intro" and
     * whose other getters all return null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each getter returns its field as stored, with no trimming or default value. Callers must
     * handle null for any text absent from the input, and an empty string comes back empty.
     */
    public String getAboutMe() {
        return mAboutMe;
    }

    public String getAdditionalInformation() {
        return mAdditionalInformation;
    }

    public String getAvalancheDanger() {
        return mAvalancheDanger;
    }

    public String getBusinessHours() {
        return mBusinessHours;
    }

    public String getCrestDescription() {
        return mCrestDescription;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getDirections() {
        return mDirections;
    }

    public String getEquipment() {
        return mEquipment;
    }

    public String getFee() {
        return mFee;
    }

    public String getGettingThere() {
        return mGettingThere;
    }

    public String getGroundDescription() {
        return mGroundDescription;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getHighlights() {
        return mHighlights;
    }

    public String getKeyDesc() {
        return mKeyDesc;
    }

    public String getKitchenDescription() {
        return mKitchenDescription;
    }

    public String getLocationDescription() {
        return mLocationDescription;
    }

    public String getLong() {
        return mLong;
    }

    public String getMenuTitle() {
        return mMenuTitle;
    }

    public String getNordicText() {
        return mNordicText;
    }

    public String getOnCompletionText() {
        return mOnCompletionText;
    }

    public String getParking() {
        return mParking;
    }

    public String getPlaceOfStartActivity() {
        return mPlaceOfStartActivity;
    }

    public String getPricing() {
        return mPricing;
    }

    public String getPrizes() {
        return mPrizes;
    }

    public String getPublicTransit() {
        return mPublicTransit;
    }

    public String getRecommendedLiterature() {
        return mRecommendedLiterature;
    }

    public String getRecommendedMaps() {
        return mRecommendedMaps;
    }

    public String getRiskDescription() {
        return mRiskDescription;
    }

    public String getRoomsDescription() {
        return mRoomsDescription;
    }

    public String getRules() {
        return mRules;
    }

    public String getSafetyGuidelines() {
        return mSafetyGuidelines;
    }

    public String getSeminarDesc() {
        return mSeminarDesc;
    }

    public String getServices() {
        return mServices;
    }

    public String getShort() {
        return mShort;
    }

    public String getSkiText() {
        return mSkiText;
    }

    public String getSnowpackStructure() {
        return mSnowpackStructure;
    }

    public String getStartingPoint() {
        return mStartingPoint;
    }

    public String getSurroundingsDescription() {
        return mSurroundingsDescription;
    }

    public String getTerms() {
        return mTerms;
    }

    public String getTip() {
        return mTip;
    }

    public String getTrend() {
        return mTrend;
    }

    public String getWeatherDescription() {
        return mWeatherDescription;
    }

    public String getWelcomeText() {
        return mWelcomeText;
    }

    public String getWellnessDescription() {
        return mWellnessDescription;
    }

    public String getWinterRoomDesc() {
        return mWinterRoomDesc;
    }

    /**
     * Returns a Builder holding a copy of all this instance's values. Changing that Builder and
     * calling build() gives a second instance and leaves this one as it was, so
     * texts.newBuilder().tip("Go early").build() differs from texts only in what getTip() returns.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Mutable and without any locking; it gathers values through chained setters and may be
     * reused, because each build() takes a snapshot of its fields at that moment. A second call to
     * the same setter overwrites the first value, so the last call wins.
     */
    public static final class Builder {

        /**
         * Builder fields start as null and keep that value unless a setter or the copying
         * constructor assigns them; build() passes them on unchanged.
         */
        private String mShort;

        private String mLong;

        private String mDirections;

        private String mPublicTransit;

        private String mGettingThere;

        private String mParking;

        private String mStartingPoint;

        private String mSafetyGuidelines;

        private String mEquipment;

        private String mTip;

        private String mAdditionalInformation;

        private String mDestination;

        private String mGroundDescription;

        private String mCrestDescription;

        private String mBusinessHours;

        private String mNordicText;

        private String mSkiText;

        private String mRecommendedMaps;

        private String mRecommendedLiterature;

        private String mAboutMe;

        private String mKeyDesc;

        private String mSeminarDesc;

        private String mWinterRoomDesc;

        private String mFee;

        private String mWelcomeText;

        private String mLocationDescription;

        private String mPricing;

        private String mTerms;

        private String mServices;

        private String mMenuTitle;

        private String mWeatherDescription;

        private String mRiskDescription;

        private String mHeadline;

        private String mAvalancheDanger;

        private String mHighlights;

        private String mSnowpackStructure;

        private String mTrend;

        private String mRules;

        private String mPrizes;

        /**
         * These four are declared in a different order than in Texts. Every copy between the two
         * classes is by name, so declaration order has no effect on the result.
         */
        private String mSurroundingsDescription;

        private String mWellnessDescription;

        private String mRoomsDescription;

        private String mKitchenDescription;

        private String mPlaceOfStartActivity;

        private String mOnCompletionText;

        /**
         * Copies each field of an existing instance by name, which is how newBuilder() preloads a
         * Builder. A null argument throws NullPointerException at the first field read.
         */
        public Builder(Texts texts) {
            mShort = texts.mShort;
            mLong = texts.mLong;
            mDirections = texts.mDirections;
            mPublicTransit = texts.mPublicTransit;
            mGettingThere = texts.mGettingThere;
            mParking = texts.mParking;
            mStartingPoint = texts.mStartingPoint;
            mSafetyGuidelines = texts.mSafetyGuidelines;
            mEquipment = texts.mEquipment;
            mTip = texts.mTip;
            mAdditionalInformation = texts.mAdditionalInformation;
            mDestination = texts.mDestination;
            mGroundDescription = texts.mGroundDescription;
            mCrestDescription = texts.mCrestDescription;
            mBusinessHours = texts.mBusinessHours;
            mNordicText = texts.mNordicText;
            mSkiText = texts.mSkiText;
            mRecommendedMaps = texts.mRecommendedMaps;
            mRecommendedLiterature = texts.mRecommendedLiterature;
            mAboutMe = texts.mAboutMe;
            mKeyDesc = texts.mKeyDesc;
            mSeminarDesc = texts.mSeminarDesc;
            mWinterRoomDesc = texts.mWinterRoomDesc;
            mFee = texts.mFee;
            mWelcomeText = texts.mWelcomeText;
            mLocationDescription = texts.mLocationDescription;
            mPricing = texts.mPricing;
            mTerms = texts.mTerms;
            mServices = texts.mServices;
            mMenuTitle = texts.mMenuTitle;
            mWeatherDescription = texts.mWeatherDescription;
            mRiskDescription = texts.mRiskDescription;
            mHeadline = texts.mHeadline;
            mAvalancheDanger = texts.mAvalancheDanger;
            mHighlights = texts.mHighlights;
            mSnowpackStructure = texts.mSnowpackStructure;
            mTrend = texts.mTrend;
            mRules = texts.mRules;
            mPrizes = texts.mPrizes;
            mSurroundingsDescription = texts.mSurroundingsDescription;
            mWellnessDescription = texts.mWellnessDescription;
            mRoomsDescription = texts.mRoomsDescription;
            mKitchenDescription = texts.mKitchenDescription;
            mPlaceOfStartActivity = texts.mPlaceOfStartActivity;
            mOnCompletionText = texts.mOnCompletionText;
        }

        /**
         * Creates an empty Builder. Jackson needs this no-argument form to create the Builder
         * before calling any setter, and builder() uses it as well.
         */
        public Builder() {
        }

        @JsonProperty("aboutMe")
        public Builder aboutMe(String val) {
            mAboutMe = val;
            return this;
        }

        @JsonProperty("additionalInformation")
        public Builder additionalInformation(String val) {
            mAdditionalInformation = val;
            return this;
        }

        @JsonProperty("avalancheDanger")
        public Builder avalancheDanger(String val) {
            mAvalancheDanger = val;
            return this;
        }

        /**
         * Creates a new Texts from the current field values and validates nothing, so on a fresh
         * Builder it yields an instance whose getters all return null. Calling it twice gives two
         * distinct instances holding the same values.
         */
        public Texts build() {
            return new Texts(this);
        }

        @JsonProperty("businessHours")
        public Builder businessHours(String val) {
            mBusinessHours = val;
            return this;
        }

        @JsonProperty("crestDescription")
        public Builder crestDescription(String val) {
            mCrestDescription = val;
            return this;
        }

        @JsonProperty("destination")
        public Builder destination(String val) {
            mDestination = val;
            return this;
        }

        @JsonProperty("directions")
        public Builder directions(String val) {
            mDirections = val;
            return this;
        }

        @JsonProperty("equipment")
        public Builder equipment(String val) {
            mEquipment = val;
            return this;
        }

        @JsonProperty("fee")
        public Builder fee(String val) {
            mFee = val;
            return this;
        }

        @JsonProperty("gettingThere")
        public Builder gettingThere(String val) {
            mGettingThere = val;
            return this;
        }

        @JsonProperty("groundDescription")
        public Builder groundDescription(String val) {
            mGroundDescription = val;
            return this;
        }

        @JsonProperty("headline")
        public Builder headline(String val) {
            mHeadline = val;
            return this;
        }

        @JsonProperty("highlights")
        public Builder highlights(String val) {
            mHighlights = val;
            return this;
        }

        @JsonProperty("keyDesc")
        public Builder keyDesc(String val) {
            mKeyDesc = val;
            return this;
        }

        @JsonProperty("kitchenDescription")
        public Builder kitchenDescription(String val) {
            mKitchenDescription = val;
            return this;
        }

        @JsonProperty("locationDescription")
        public Builder locationDescription(String val) {
            mLocationDescription = val;
            return this;
        }

        /**
         * Named longText because long is a Java keyword and cannot be a method name. The
         * annotation still binds it to the JSON key "long", whose value getLong() returns.
         */
        @JsonProperty("long")
        public Builder longText(String val) {
            mLong = val;
            return this;
        }

        @JsonProperty("menuTitle")
        public Builder menuTitle(String val) {
            mMenuTitle = val;
            return this;
        }

        @JsonProperty("nordicText")
        public Builder nordicText(String val) {
            mNordicText = val;
            return this;
        }

        @JsonProperty("onCompletionText")
        public Builder onCompletionText(String val) {
            mOnCompletionText = val;
            return this;
        }

        @JsonProperty("parking")
        public Builder parking(String val) {
            mParking = val;
            return this;
        }

        @JsonProperty("placeOfStartActivity")
        public Builder placeOfStartActivity(String val) {
            mPlaceOfStartActivity = val;
            return this;
        }

        @JsonProperty("pricing")
        public Builder pricing(String val) {
            mPricing = val;
            return this;
        }

        @JsonProperty("prizes")
        public Builder prizes(String val) {
            mPrizes = val;
            return this;
        }

        @JsonProperty("publicTransit")
        public Builder publicTransit(String val) {
            mPublicTransit = val;
            return this;
        }

        @JsonProperty("recommendedLiterature")
        public Builder recommendedLiterature(String val) {
            mRecommendedLiterature = val;
            return this;
        }

        @JsonProperty("recommendedMaps")
        public Builder recommendedMaps(String val) {
            mRecommendedMaps = val;
            return this;
        }

        @JsonProperty("riskDescription")
        public Builder riskDescription(String val) {
            mRiskDescription = val;
            return this;
        }

        @JsonProperty("roomsDescription")
        public Builder roomsDescription(String val) {
            mRoomsDescription = val;
            return this;
        }

        @JsonProperty("rules")
        public Builder rules(String val) {
            mRules = val;
            return this;
        }

        @JsonProperty("safetyGuidelines")
        public Builder safetyGuidelines(String val) {
            mSafetyGuidelines = val;
            return this;
        }

        @JsonProperty("seminarDesc")
        public Builder seminarDesc(String val) {
            mSeminarDesc = val;
            return this;
        }

        @JsonProperty("services")
        public Builder services(String val) {
            mServices = val;
            return this;
        }

        /**
         * Same case as longText: short is a keyword, so the method is shortText while the JSON key
         * stays "short", and the value is read back with getShort().
         */
        @JsonProperty("short")
        public Builder shortText(String val) {
            mShort = val;
            return this;
        }

        @JsonProperty("skiText")
        public Builder skiText(String val) {
            mSkiText = val;
            return this;
        }

        @JsonProperty("snowpackStructure")
        public Builder snowpackStructure(String val) {
            mSnowpackStructure = val;
            return this;
        }

        @JsonProperty("startingPoint")
        public Builder startingPoint(String val) {
            mStartingPoint = val;
            return this;
        }

        @JsonProperty("surroundingsDescription")
        public Builder surroundingsDescription(String val) {
            mSurroundingsDescription = val;
            return this;
        }

        @JsonProperty("terms")
        public Builder terms(String val) {
            mTerms = val;
            return this;
        }

        @JsonProperty("tip")
        public Builder tip(String val) {
            mTip = val;
            return this;
        }

        @JsonProperty("trend")
        public Builder trend(String val) {
            mTrend = val;
            return this;
        }

        @JsonProperty("weatherDescription")
        public Builder weatherDescription(String val) {
            mWeatherDescription = val;
            return this;
        }

        @JsonProperty("welcomeText")
        public Builder welcomeText(String val) {
            mWelcomeText = val;
            return this;
        }

        @JsonProperty("wellnessDescription")
        public Builder wellnessDescription(String val) {
            mWellnessDescription = val;
            return this;
        }

        /**
         * As with every setter here, the JSON binding comes from the annotation value, not the
         * method name. Renaming the method leaves the binding as it is, while changing
         * "winterRoomDesc" changes which key fills mWinterRoomDesc.
         */
        @JsonProperty("winterRoomDesc")
        public Builder winterRoomDesc(String val) {
            mWinterRoomDesc = val;
            return this;
        }
    }
}

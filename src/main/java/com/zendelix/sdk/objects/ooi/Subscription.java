/*
 * Describes one subscription as an immutable IdObject. It holds a title, a paid-content id, the
 * purchase platform, an active or cancelled status, and a buy place with a display name. Jackson
 * deserializes it through the nested Builder, whose setters are bound to JSON keys. newBuilder()
 * seeds a Builder from an existing instance for edited copies. The two nested enums map their
 * constants to fixed JSON strings.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A subscription of the user: plan, state and where it was bought.
 */
@JsonDeserialize(builder = Subscription.Builder.class)
public class Subscription extends IdObject {

    private final String mTitle;
    private final String mPayedContentId;
    private final Platform mPlatform;
    private final Status mStatus;
    private final String mBuyPlace;
    private final String mBuyPlaceDisplayName;

    /**
     * super(builder) hands the base state to IdObject before the subscription's own fields are
     * copied from the builder.
     */
    private Subscription(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mPayedContentId = builder.mPayedContentId;
        mPlatform = builder.mPlatform;
        mStatus = builder.mStatus;
        mBuyPlace = builder.mBuyPlace;
        mBuyPlaceDisplayName = builder.mBuyPlaceDisplayName;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPayedContentId() {
        return mPayedContentId;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public Status getStatus() {
        return mStatus;
    }

    public String getBuyPlace() {
        return mBuyPlace;
    }

    public String getBuyPlaceDisplayName() {
        return mBuyPlaceDisplayName;
    }

    /**
     * The store a subscription was bought in.
     */
    public enum Platform {
        /**
         * Jackson reads and writes this constant as the string in its JsonProperty annotation.
         * mRawValue holds the same string for code that needs it without Jackson, so the two must
         * stay equal.
         */
        @JsonProperty("googlePlayBilling") GOOGLE_PLAY_BILLING("googlePlayBilling"),
        @JsonProperty("appleStore") APPLE_STORE("appleStore");

        /**
         * This field is public and final, so callers read it directly, and the enum constructor
         * sets it once per constant.
         */
        public final String mRawValue;

        Platform(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * Unlike Platform, Status carries no raw string; its JSON names exist only in the JsonProperty
     * annotations. With Jackson's default settings, a status or platform string not listed in
     * these enums makes deserialization fail.
     */
    public enum Status {
        @JsonProperty("active") ACTIVE,
        @JsonProperty("cancelled") CANCELLED
    }

    public static final class Builder extends BaseBuilder<Builder, Subscription> {

        private String mTitle;
        private String mPayedContentId;
        private Platform mPlatform;
        private Status mStatus;
        private String mBuyPlace;
        private String mBuyPlaceDisplayName;

        public Builder() {
        }

        /**
         * Copies the base state through super(src) and then each of this class's own fields. So
         * newBuilder().status(Status.CANCELLED).build() yields a cancelled copy with the same
         * title, platform and buy place.
         */
        public Builder(Subscription src) {
            super(src);
            mTitle = src.mTitle;
            mPayedContentId = src.mPayedContentId;
            mPlatform = src.mPlatform;
            mStatus = src.mStatus;
            mBuyPlace = src.mBuyPlace;
            mBuyPlaceDisplayName = src.mBuyPlaceDisplayName;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("payedContentId")
        public Builder payedContentId(String payedContentId) {
            mPayedContentId = payedContentId;
            return this;
        }

        @JsonProperty("platform")
        public Builder platform(Platform platform) {
            mPlatform = platform;
            return this;
        }

        @JsonProperty("status")
        public Builder status(Status status) {
            mStatus = status;
            return this;
        }

        @JsonProperty("buyPlace")
        public Builder buyPlace(String buyPlace) {
            mBuyPlace = buyPlace;
            return this;
        }

        @JsonProperty("buyPlaceDisplayName")
        public Builder buyPlaceDisplayName(String buyPlaceDisplayName) {
            mBuyPlaceDisplayName = buyPlaceDisplayName;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Subscription build() {
            return new Subscription(this);
        }
    }
}

/*
 * Carries the meeting details of a shared approach: a meeting place and a meeting time, both kept
 * as plain strings with no parsing or checks, plus two flags for arrival by car and by public
 * transport. Instances are made only through Builder, which Jackson fills by the @JsonProperty
 * names and finishes with build(). newBuilder() seeds a Builder from an existing instance for
 * edited copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CommonApproach.Builder.class)
public class CommonApproach {

    /**
     * Builder
     */
    public static final class Builder {
        private String mPlaceOfMeeting;
        private String mTimeOfMeeting;
        /**
         * Primitive booleans default to false. A builder never given a value, or JSON without the
         * property, yields false, so "not stated" and "no" cannot be told apart.
         */
        private boolean mIsApproachByCar;
        private boolean mIsApproachByPublicTransport;

        public Builder(CommonApproach commonApproach) {
            this.mPlaceOfMeeting = commonApproach.mPlaceOfMeeting;
            this.mTimeOfMeeting = commonApproach.mTimeOfMeeting;
            this.mIsApproachByCar = commonApproach.mIsApproachByCar;
            this.mIsApproachByPublicTransport = commonApproach.mIsApproachByPublicTransport;
        }

        public Builder() {
        }

        public CommonApproach build() {
            return new CommonApproach(this);
        }

        @JsonProperty("isApproachByCar")
        public Builder isApproachByCar(boolean isApproachByCar) {
            this.mIsApproachByCar = isApproachByCar;
            return this;
        }

        @JsonProperty("isApproachByPublicTransport")
        public Builder isApproachByPublicTransport(boolean isApproachByPublicTransport) {
            this.mIsApproachByPublicTransport = isApproachByPublicTransport;
            return this;
        }

        @JsonProperty("placeOfMeeting")
        public Builder placeOfMeeting(String placeOfMeeting) {
            this.mPlaceOfMeeting = placeOfMeeting;
            return this;
        }

        @JsonProperty("timeOfMeeting")
        public Builder timeOfMeeting(String timeOfMeeting) {
            this.mTimeOfMeeting = timeOfMeeting;
            return this;
        }
    }

    private final String mPlaceOfMeeting;
    private final String mTimeOfMeeting;
    private final boolean mIsApproachByCar;
    private final boolean mIsApproachByPublicTransport;

    private CommonApproach(Builder builder) {
        this.mPlaceOfMeeting = builder.mPlaceOfMeeting;
        this.mTimeOfMeeting = builder.mTimeOfMeeting;
        this.mIsApproachByCar = builder.mIsApproachByCar;
        this.mIsApproachByPublicTransport = builder.mIsApproachByPublicTransport;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPlaceOfMeeting() {
        return mPlaceOfMeeting;
    }

    public String getTimeOfMeeting() {
        return mTimeOfMeeting;
    }

    /**
     * Without this annotation Jackson strips the "is" prefix from boolean getters and writes
     * "approachByCar", a key the Builder's "isApproachByCar" setter would not read back.
     */
    @JsonProperty("isApproachByCar")
    public boolean isApproachByCar() {
        return mIsApproachByCar;
    }

    /**
     * Same reason as above: the annotation keeps the written key equal to the one the Builder
     * reads.
     */
    @JsonProperty("isApproachByPublicTransport")
    public boolean isApproachByPublicTransport() {
        return mIsApproachByPublicTransport;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

}

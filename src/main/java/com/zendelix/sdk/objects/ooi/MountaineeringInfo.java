/*
 * Holds the climbing data of a tour as an immutable value made by its nested Builder. The Builder
 * is filled by hand or by Jackson, which the class annotation directs to call each @JsonProperty
 * setter for the properties present and then build(). build() hands the builder to the private
 * constructor, which reads every builder field once. newBuilder() goes the other way, copying an
 * instance back into a fresh Builder so a changed copy can be built without touching the original.
 * The protection set passes through CollectionUtils.safeCopy on both paths.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.Set;

/**
 * Climbing facts of a tour: wall height, climbing and descent lengths and times, material and protection.
 */
@JsonDeserialize(builder = MountaineeringInfo.Builder.class)
public class MountaineeringInfo {

    /**
     * Heights, lengths and durations are primitives, so a property absent from the JSON or never
     * set stays 0 or 0.0 and cannot be told apart from a real zero; the three String fields stay
     * null instead.
     */
    private final int mWallHeight;
    private final int mClimbingLengthMeter;
    private final double mClimbingLengthDuration;
    private final int mDescentMeter;
    private final double mDescentDuration;
    private final String mRopeLength;
    private final String mLongExtender;
    private final String mFirstAscent;
    /**
     * Being a Set, it holds each protection once, so a JSON array naming "belayStationNormalBolt"
     * twice yields a single entry.
     */
    private final Set<ProtectionInfo> mProtectionInfo;

    /**
     * Reads the builder's values at the moment build() runs, so setters called on the same builder
     * afterwards do not reach this instance's primitive and String fields, and one builder can
     * build several instances.
     */
    private MountaineeringInfo(Builder builder) {
        mWallHeight = builder.mWallHeight;
        mClimbingLengthMeter = builder.mClimbingLengthMeter;
        mClimbingLengthDuration = builder.mClimbingLengthDuration;
        mDescentMeter = builder.mDescentMeter;
        mDescentDuration = builder.mDescentDuration;
        mRopeLength = builder.mRopeLength;
        mLongExtender = builder.mLongExtender;
        mFirstAscent = builder.mFirstAscent;
        mProtectionInfo = CollectionUtils.safeCopy(builder.mProtectionInfo);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public int getWallHeight() {
        return mWallHeight;
    }

    public int getClimbingLengthMeter() {
        return mClimbingLengthMeter;
    }

    public double getClimbingLengthDuration() {
        return mClimbingLengthDuration;
    }

    public int getDescentMeter() {
        return mDescentMeter;
    }

    public double getDescentDuration() {
        return mDescentDuration;
    }

    public String getRopeLength() {
        return mRopeLength;
    }

    public String getLongExtender() {
        return mLongExtender;
    }

    public String getFirstAscent() {
        return mFirstAscent;
    }

    public Set<ProtectionInfo> getProtectionInfo() {
        return mProtectionInfo;
    }

    /**
     * A membership test on the protection set: after reading
     * {"protectionInfo":["belayStationNormalBolt"]} it returns true for BELAY_STATION_NORMAL_BOLT
     * and false for each other constant.
     */
    public boolean hasProtectionInfo(ProtectionInfo protectionInfo) {
        return mProtectionInfo.contains(protectionInfo);
    }

    public static final class Builder {

        private int mWallHeight;
        private int mClimbingLengthMeter;
        private double mClimbingLengthDuration;
        private int mDescentMeter;
        private double mDescentDuration;
        private String mRopeLength;
        private String mLongExtender;
        private String mFirstAscent;
        private Set<ProtectionInfo> mProtectionInfo;

        public Builder() {
        }

        /**
         * Copies each field of src so that a builder from newBuilder() starts from the instance's
         * values; any field not set again keeps its value in the next build().
         */
        public Builder(MountaineeringInfo src) {
            mWallHeight = src.mWallHeight;
            mClimbingLengthMeter = src.mClimbingLengthMeter;
            mClimbingLengthDuration = src.mClimbingLengthDuration;
            mDescentMeter = src.mDescentMeter;
            mDescentDuration = src.mDescentDuration;
            mRopeLength = src.mRopeLength;
            mLongExtender = src.mLongExtender;
            mFirstAscent = src.mFirstAscent;
            mProtectionInfo = CollectionUtils.safeCopy(src.mProtectionInfo);
        }

        @JsonProperty("wallHeight")
        public Builder wallHeight(int wallHeight) {
            mWallHeight = wallHeight;
            return this;
        }

        @JsonProperty("climbingLengthMeter")
        public Builder climbingLengthMeter(int climbingLengthMeter) {
            mClimbingLengthMeter = climbingLengthMeter;
            return this;
        }

        @JsonProperty("climbingLengthDuration")
        public Builder climbingLengthDuration(double climbingLengthDuration) {
            mClimbingLengthDuration = climbingLengthDuration;
            return this;
        }

        @JsonProperty("descentMeter")
        public Builder descentMeter(int descentMeter) {
            mDescentMeter = descentMeter;
            return this;
        }

        @JsonProperty("descentDuration")
        public Builder descentDuration(double descentDuration) {
            mDescentDuration = descentDuration;
            return this;
        }

        @JsonProperty("ropeLength")
        public Builder ropeLength(String ropeLength) {
            mRopeLength = ropeLength;
            return this;
        }

        @JsonProperty("longExtender")
        public Builder longExtender(String longExtender) {
            mLongExtender = longExtender;
            return this;
        }

        @JsonProperty("firstAscent")
        public Builder firstAscent(String firstAscent) {
            mFirstAscent = firstAscent;
            return this;
        }

        /**
         * Keeps the caller's set reference as given; it goes through CollectionUtils.safeCopy only
         * when build() runs.
         */
        @JsonProperty("protectionInfo")
        public Builder protectionInfo(Set<ProtectionInfo> protectionInfo) {
            mProtectionInfo = protectionInfo;
            return this;
        }

        public MountaineeringInfo build() {
            return new MountaineeringInfo(this);
        }
    }
}

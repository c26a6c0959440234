/*
 * Holds an immutable ski resort snippet that adds a teaser text, open state and percent, snow,
 * lift and slope info, a report time and top and base altitudes to the fields Ooi keeps. Both
 * Jackson and callers go through a builder. SkiResortBaseBuilder stores the fields under a
 * self-type T so chained setters return the concrete builder, and Builder closes that type and
 * calls the constructor. The constructor fills one gap only, turning a null open state into
 * UNKNOWN; every other field is taken as given.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.SlopesInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;

/**
 * A ski resort with its snow and lift state.
 */
@JsonDeserialize(builder = SkiResortSnippet.Builder.class)
public class SkiResortSnippet extends Ooi {

    private final String mTeaserText;
    private final OpenState mOpenState;
    /**
     * These ints default to 0 when the builder never sets them, so a percent or altitude of 0 may
     * simply mean unset; no range such as 0 to 100 is enforced here.
     */
    private final int mOpenPercent;
    private final SnowInfo mSnowInfo;
    private final LiftsInfo mLiftsInfo;
    private final SlopesInfo mSlopesInfo;
    private final String mTransmissionTime;
    private final int mAltitudeTop;
    private final int mAltitudeBase;

    /**
     * Public and typed on the base builder so builders of subclasses can reuse it. Nested objects
     * such as SnowInfo are assigned by reference, so they are shared with the builder rather than
     * duplicated.
     */
    public SkiResortSnippet(SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        // A missing open state reads as UNKNOWN, so getOpenState() never returns null.
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        mOpenPercent = builder.mOpenPercent;
        mSnowInfo = builder.mSnowInfo;
        mLiftsInfo = builder.mLiftsInfo;
        mSlopesInfo = builder.mSlopesInfo;
        mTransmissionTime = builder.mTransmissionTime;
        mAltitudeTop = builder.mAltitudeTop;
        mAltitudeBase = builder.mAltitudeBase;
    }

    public static SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder() {
        return new Builder();
    }

    @Override
    public SkiResortBaseBuilder<?, ? extends SkiResortSnippet> newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Double dispatch: calls the handle overload for SkiResortSnippet, chosen at compile time.
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public OpenState getOpenState() {
        return mOpenState;
    }

    public int getOpenPercent() {
        return mOpenPercent;
    }

    public SnowInfo getSnowInfo() {
        return mSnowInfo;
    }

    public LiftsInfo getLiftsInfo() {
        return mLiftsInfo;
    }

    public SlopesInfo getSlopesInfo() {
        return mSlopesInfo;
    }

    /**
     * When the resort last sent its snow and lift report.
     */
    public String getTransmissionTime() {
        return mTransmissionTime;
    }

    public int getAltitudeTop() {
        return mAltitudeTop;
    }

    public int getAltitudeBase() {
        return mAltitudeBase;
    }

    public static final class Builder extends SkiResortBaseBuilder<Builder, SkiResortSnippet> {

        public Builder() {
        }

        public Builder(SkiResortSnippet src) {
            super(src);
        }

        @Override
        public SkiResortSnippet build() {
            return new SkiResortSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder type returned by self(), so each setter can be chained from a
     * subclass builder without losing that type.
     */
    public abstract static class SkiResortBaseBuilder<T extends SkiResortBaseBuilder<T, V>, V extends SkiResortSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private OpenState mOpenState;
        private int mOpenPercent;
        private SnowInfo mSnowInfo;
        private LiftsInfo mLiftsInfo;
        private SlopesInfo mSlopesInfo;
        private String mTransmissionTime;
        private int mAltitudeTop;
        private int mAltitudeBase;

        public SkiResortBaseBuilder() {
            // A fresh builder is typed SKIRESORT from the start; the copy constructor does not
            // call type itself.
            type(OoiType.SKIRESORT);
        }

        /**
         * The open state copied from src is never null, because the constructor already replaced
         * null with UNKNOWN. A later openState(null) still falls back to UNKNOWN on build.
         */
        public SkiResortBaseBuilder(SkiResortSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mOpenState = src.mOpenState;
            mOpenPercent = src.mOpenPercent;
            mSnowInfo = src.mSnowInfo;
            mLiftsInfo = src.mLiftsInfo;
            mSlopesInfo = src.mSlopesInfo;
            mTransmissionTime = src.mTransmissionTime;
            mAltitudeTop = src.mAltitudeTop;
            mAltitudeBase = src.mAltitudeBase;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("openState")
        public T openState(OpenState openState) {
            mOpenState = openState;
            return self();
        }

        /**
         * Stored as given; a value outside 0 to 100 is not rejected.
         */
        @JsonProperty("openPercent")
        public T openPercent(int openPercent) {
            mOpenPercent = openPercent;
            return self();
        }

        @JsonProperty("snowInfo")
        public T snowInfo(SnowInfo snowInfo) {
            mSnowInfo = snowInfo;
            return self();
        }

        @JsonProperty("liftsInfo")
        public T liftsInfo(LiftsInfo liftsInfo) {
            mLiftsInfo = liftsInfo;
            return self();
        }

        @JsonProperty("slopesInfo")
        public T slopesInfo(SlopesInfo slopesInfo) {
            mSlopesInfo = slopesInfo;
            return self();
        }

        /**
         * Kept as the raw string; it is not parsed or checked here.
         */
        @JsonProperty("transmissionTime")
        public T transmissionTime(String transmissionTime) {
            mTransmissionTime = transmissionTime;
            return self();
        }

        @JsonProperty("altitudeTop")
        public T altitudeTop(int altitudeTop) {
            mAltitudeTop = altitudeTop;
            return self();
        }

        @JsonProperty("altitudeBase")
        public T altitudeBase(int altitudeBase) {
            mAltitudeBase = altitudeBase;
            return self();
        }
    }
}

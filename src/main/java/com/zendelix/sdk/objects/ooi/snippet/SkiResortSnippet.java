package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.SnowInfo;

/**
 * A ski resort with its snow and lift state.
 */
@JsonDeserialize(builder = SkiResortSnippet.Builder.class)
public class SkiResortSnippet extends Ooi {

    private final String mTeaserText;
    private final OpenState mOpenState;
    private final int mOpenPercent;
    private final SnowInfo mSnowInfo;
    private final LiftsInfo mLiftsInfo;

    public SkiResortSnippet(SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        // A missing open state reads as UNKNOWN, so getOpenState() never returns null.
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        mOpenPercent = builder.mOpenPercent;
        mSnowInfo = builder.mSnowInfo;
        mLiftsInfo = builder.mLiftsInfo;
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

    public abstract static class SkiResortBaseBuilder<T extends SkiResortBaseBuilder<T, V>, V extends SkiResortSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private OpenState mOpenState;
        private int mOpenPercent;
        private SnowInfo mSnowInfo;
        private LiftsInfo mLiftsInfo;

        public SkiResortBaseBuilder() {
            type(OoiType.SKIRESORT);
        }

        public SkiResortBaseBuilder(SkiResortSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mOpenState = src.mOpenState;
            mOpenPercent = src.mOpenPercent;
            mSnowInfo = src.mSnowInfo;
            mLiftsInfo = src.mLiftsInfo;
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
    }
}

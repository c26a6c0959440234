/*
 * Holds an immutable region snippet that adds a teaser text, a bounding box and protected-area
 * info to the fields Ooi keeps. Instances come only through a builder. Jackson fills Builder
 * through its @JsonProperty setters and calls build, while code starts from builder() or copies an
 * existing snippet with newBuilder(). RegionBaseBuilder stores the three fields under a self-type
 * T so chained setters keep returning the concrete builder, and Builder closes that type and calls
 * the constructor.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.ProtectedAreaInfo;

/**
 * A region, such as a country, area or destination.
 */
@JsonDeserialize(builder = RegionSnippet.Builder.class)
public class RegionSnippet extends Ooi {

    private final String mTeaserText;
    private final BoundingBox mBbox;
    private final ProtectedAreaInfo mProtectedAreaInfo;

    /**
     * Public and typed on the base builder so builders of subclasses can pass through here. The
     * three fields are read once, so later setter calls on the same builder do not reach this
     * instance.
     */
    public RegionSnippet(RegionBaseBuilder<?, ? extends RegionSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mBbox = builder.mBbox;
        mProtectedAreaInfo = builder.mProtectedAreaInfo;
    }

    public static RegionBaseBuilder<?, ? extends RegionSnippet> builder() {
        return new Builder();
    }

    @Override
    public RegionBaseBuilder<?, ? extends RegionSnippet> newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    public ProtectedAreaInfo getProtectedAreaInfo() {
        return mProtectedAreaInfo;
    }

    public static final class Builder extends RegionBaseBuilder<Builder, RegionSnippet> {

        public Builder() {
        }

        public Builder(RegionSnippet src) {
            super(src);
        }

        @Override
        public RegionSnippet build() {
            return new RegionSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public abstract static class RegionBaseBuilder<T extends RegionBaseBuilder<T, V>, V extends RegionSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private BoundingBox mBbox;
        private ProtectedAreaInfo mProtectedAreaInfo;

        /**
         * A fresh builder carries the REGION type from the start; the copy constructor below does
         * not call type itself.
         */
        public RegionBaseBuilder() {
            type(OoiType.REGION);
        }

        public RegionBaseBuilder(RegionSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mBbox = src.mBbox;
            mProtectedAreaInfo = src.mProtectedAreaInfo;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            mBbox = bbox;
            return self();
        }

        @JsonProperty("protectedAreaInfo")
        public T protectedAreaInfo(ProtectedAreaInfo protectedAreaInfo) {
            mProtectedAreaInfo = protectedAreaInfo;
            return self();
        }
    }
}

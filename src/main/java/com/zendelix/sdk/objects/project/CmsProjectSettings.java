/*
 * Immutable project settings holding a title, meta data, a brand, a set of point-of-sale tiers and
 * a token string, on top of the identity fields inherited from IdObject. Jackson deserializes it
 * through the nested Builder, whose @JsonProperty setters match the JSON keys. build() hands the
 * builder to the private constructor, which first lets the superclass read its part and then
 * copies the settings fields. The points-of-sale set passes through CollectionUtils.safeCopy both
 * when an object is built and when a builder is seeded from one.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = CmsProjectSettings.Builder.class)
public class CmsProjectSettings extends IdObject {

    private final String mTitle;
    private final Meta mMeta;
    private final Brand mBrand;
    private final Set<PointOfSale> mPointsOfSale;
    private final String mMapBoxToken;

    private CmsProjectSettings(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mMeta = builder.mMeta;
        mBrand = builder.mBrand;
        mPointsOfSale = CollectionUtils.safeCopy(builder.mPointsOfSale);
        mMapBoxToken = builder.mMapBoxToken;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Brand getBrand() {
        return mBrand;
    }

    public String getMapBoxToken() {
        return mMapBoxToken;
    }

    public Meta getMeta() {
        return mMeta;
    }

    public Set<PointOfSale> getPointsOfSale() {
        return mPointsOfSale;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Adds a non-null title to whatever the IdObject check requires; brand, meta, points of sale
     * and token may all be absent and the settings still count as valid.
     */
    @Override
    public boolean isValid() {
        return super.isValid() && mTitle != null;
    }

    /**
     * Extends the shared generic builder, with self() returning this so the inherited setters keep
     * the concrete Builder type in chained calls.
     */
    public static final class Builder extends BaseBuilder<Builder, CmsProjectSettings> {

        private String mTitle;
        private Meta mMeta;
        private Brand mBrand;
        private Set<PointOfSale> mPointsOfSale;
        private String mMapBoxToken;

        public Builder() {
        }

        public Builder(CmsProjectSettings cmsProjectSettings) {
            super(cmsProjectSettings);
            mTitle = cmsProjectSettings.mTitle;
            mMeta = cmsProjectSettings.mMeta;
            mBrand = cmsProjectSettings.mBrand;
            mPointsOfSale = CollectionUtils.safeCopy(cmsProjectSettings.mPointsOfSale);
            mMapBoxToken = cmsProjectSettings.mMapBoxToken;
        }

        @Override
        public CmsProjectSettings build() {
            return new CmsProjectSettings(this);
        }

        @JsonProperty("brand")
        public Builder brand(Brand brand) {
            this.mBrand = brand;
            return self();
        }

        @JsonProperty("mapBoxToken")
        public Builder mapBoxToken(String mapBoxToken) {
            this.mMapBoxToken = mapBoxToken;
            return self();
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta) {
            this.mMeta = meta;
            return self();
        }

        @JsonProperty("pointsOfSale")
        public Builder pointsOfSale(Set<PointOfSale> pointsOfSale) {
            this.mPointsOfSale = pointsOfSale;
            return self();
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public enum PointOfSale {
        @JsonProperty("premium")
        PREMIUM("premium"),

        @JsonProperty("pro")
        PRO("pro");

        public final String mRawValue;

        PointOfSale(String rawValue) {
            mRawValue = rawValue;
        }
    }
}

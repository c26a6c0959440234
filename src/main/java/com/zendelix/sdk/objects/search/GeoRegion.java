/*
 * Extends RelatedRegion with a bounding box. Its builder reuses RelatedRegionBaseBuilder for the
 * inherited fields and is bound to JSON by @JsonDeserialize.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

@JsonDeserialize(builder = GeoRegion.Builder.class)
public class GeoRegion extends RelatedRegion {

    public static final class Builder extends RelatedRegion.RelatedRegionBaseBuilder<Builder, GeoRegion> {

        private BoundingBox mBbox;

        public Builder() {
        }

        /**
         * Seeds only the inherited region fields; bbox stays null when starting from a plain
         * RelatedRegion.
         */
        public Builder(RelatedRegion regionBase) {
            super(regionBase);
        }

        /**
         * Chosen over the RelatedRegion overload when the argument's static type is GeoRegion, so
         * newBuilder keeps the bbox as well.
         */
        public Builder(GeoRegion georegion) {
            super(georegion);
            mBbox = georegion.mBbox;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public GeoRegion build() {
            return new GeoRegion(this);
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            mBbox = bbox;
            // Returns this directly, which is the same object self() returns.
            return this;
        }
    }

    private final BoundingBox mBbox;

    private GeoRegion(Builder builder) {
        super(builder);
        mBbox = builder.mBbox;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public BoundingBox getBbox() {
        return mBbox;
    }
}

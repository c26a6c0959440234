/*
 * Immutable value describing an offline map: its title, tile configuration, covered bounding
 * boxes, zoom range, download progress counters, meta data, preview image and a set of device
 * strings. Jackson builds it from JSON through the nested Builder, whose @JsonProperty setters
 * receive each field before build() hands the builder to the private constructor. To change a
 * value, call newBuilder(), which seeds a Builder from every field of this instance, then adjust
 * it and build again. Both constructors first call super, so the IdObject parent and its
 * BaseBuilder handle their own state before any field here is set.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * View model for an offline map's meta data and configuration.
 */
@JsonDeserialize(builder = OfflineMap.Builder.class)
public class OfflineMap extends IdObject {

    private final String                mTitle;
    private final OfflineMapConfig      mMapConfig;
    private final List<BoundingBox>     mBoundingBoxes;
    private final RelatedOoi            mRelatedObject;
    /**
     * The two zoom bounds are not checked against each other, so a builder with minZoom 12 and
     * maxZoom 8 still builds.
     */
    private final int                   mMinZoom;
    private final int                   mMaxZoom;
    /**
     * The download counters stay 0 when no setter is called, because the Builder's long fields
     * start at Java's default.
     */
    private final long                  mDownloadedTiles;
    private final long                  mDownloadedBytes;
    private final Meta                  mMeta;
    private final OfflineMapImage       mImage;
    private final Set<String>           mDevices;

    /**
     * Only Builder.build() reaches this constructor, and super(builder) runs first. The two
     * collections go through CollectionUtils.safeCopy, while the config, related object, meta and
     * image are stored as the same references the builder held.
     */
    private OfflineMap(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mMapConfig = builder.mMapConfig;
        mBoundingBoxes = CollectionUtils.safeCopy(builder.mBoundingBoxes);
        mRelatedObject = builder.mRelatedObject;

        mMinZoom = builder.mMinZoom;
        mMaxZoom = builder.mMaxZoom;
        mDownloadedTiles = builder.mDownloadedTiles;
        mDownloadedBytes = builder.mDownloadedBytes;

        mMeta = builder.mMeta;
        mImage = builder.mImage;

        mDevices = CollectionUtils.safeCopy(builder.mDevices);
    }

    @Override
    public Builder newBuilder() {
        // Seeds a new Builder with all of this map's values; setters called on it change only
        // builder fields, never this object's final fields.
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the list held since construction, so every call gives the same reference.
     */
    public List<BoundingBox> getBoundingBoxes() {
        return mBoundingBoxes;
    }

    public Set<String> getDevices() {
        return mDevices;
    }

    /**
     * Number of downloaded bytes.
     */
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    public long getDownloadedBytes() {
        return mDownloadedBytes;
    }

    /**
     * Number of downloaded tiles.
     */
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    public long getDownloadedTiles() {
        return mDownloadedTiles;
    }

    public OfflineMapImage getImage() {
        return mImage;
    }

    public OfflineMapConfig getMapConfig() {
        return mMapConfig;
    }

    /**
     * With NON_DEFAULT, Jackson leaves maxZoom out of written JSON when it is 0, the int default.
     * The same holds for minZoom and both download counters, so a map with zero downloaded tiles
     * serializes with no downloadedTiles key.
     */
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    public int getMaxZoom() {
        return mMaxZoom;
    }

    public Meta getMeta() {
        return mMeta;
    }

    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    public int getMinZoom() {
        return mMinZoom;
    }

    public RelatedOoi getRelatedObject() {
        return mRelatedObject;
    }

    public String getTitle() {
        return mTitle;
    }

    //***********************************************
    // BUILDER
    //***********************************************

    public static final class Builder extends BaseBuilder<Builder, OfflineMap> {

        /**
         * These fields mirror OfflineMap's one to one, and each keeps Java's default (null or 0)
         * until its setter runs.
         */
        private String                mTitle;
        private OfflineMapConfig      mMapConfig;
        private List<BoundingBox>     mBoundingBoxes;
        private RelatedOoi            mRelatedObject;
        private int                   mMinZoom;
        private int                   mMaxZoom;
        private long                  mDownloadedTiles;
        private long                  mDownloadedBytes;
        private Meta                  mMeta;
        private OfflineMapImage       mImage;
        private Set<String>           mDevices;

        public Builder() {
        }

        /**
         * super(value) passes the map to BaseBuilder first, then each field is read back from
         * value. The collections pass through CollectionUtils.safeCopy here and again in build(),
         * so a newBuilder() round trip runs them through it twice.
         */
        public Builder(OfflineMap value) {
            super(value);
            mTitle = value.mTitle;
            mMapConfig = value.mMapConfig;
            mBoundingBoxes = CollectionUtils.safeCopy(value.mBoundingBoxes);
            mRelatedObject = value.mRelatedObject;

            mMinZoom = value.mMinZoom;
            mMaxZoom = value.mMaxZoom;
            mDownloadedTiles = value.mDownloadedTiles;
            mDownloadedBytes = value.mDownloadedBytes;

            mMeta = value.mMeta;
            mImage = value.mImage;

            mDevices = CollectionUtils.safeCopy(value.mDevices);
        }

        /**
         * Returning this typed as Builder fits the self-typed BaseBuilder<Builder, OfflineMap>
         * contract, so chains keep the concrete Builder type.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public OfflineMap build() {
            return new OfflineMap(this);
        }

        /**
         * Stores the caller's list reference as it is; it reaches CollectionUtils.safeCopy only
         * when build() runs. Changes the caller makes to the list before build() therefore show up
         * in the result.
         */
        @JsonProperty("boundingBoxes")
        public Builder boundingBoxes(List<BoundingBox> value) {
            mBoundingBoxes = value;
            return this;
        }

        @JsonProperty("devices")
        public Builder devices(Set<String> value) {
            mDevices = value;
            return this;
        }

        /**
         * Any long is accepted, including negatives, and nothing ties the byte count to the tile
         * count.
         */
        @JsonProperty("downloadedBytes")
        public Builder downloadedBytes(long value) {
            mDownloadedBytes = value;
            return this;
        }

        @JsonProperty("downloadedTiles")
        public Builder downloadedTiles(long value) {
            mDownloadedTiles = value;
            return this;
        }

        @JsonProperty("image")
        public Builder image(OfflineMapImage value) {
            mImage = value;
            return this;
        }

        @JsonProperty("mapConfig")
        public Builder mapConfig(OfflineMapConfig value) {
            mMapConfig = value;
            return this;
        }

        @JsonProperty("maxZoom")
        public Builder maxZoom(int value) {
            mMaxZoom = value;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta value) {
            mMeta = value;
            return this;
        }

        @JsonProperty("minZoom")
        public Builder minZoom(int value) {
            mMinZoom = value;
            return this;
        }

        @JsonProperty("relatedObject")
        public Builder relatedObject(RelatedOoi value) {
            mRelatedObject = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }
    }
}

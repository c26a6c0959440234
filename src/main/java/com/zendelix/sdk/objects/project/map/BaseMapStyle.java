/*
 * Holds one style of a base map as read from JSON, built the same way as BaseMapOverlay. Jackson
 * fills the nested Builder through its annotated setters, and build() hands it to the private
 * constructor, which copies the lists and the attribution set so none is null. Name maps the JSON
 * style strings to constants and Name.from does that lookup for a raw string; these constants are
 * what BaseMapOverlay's style lists hold and test against. newBuilder seeds a Builder from an
 * existing style for building a changed copy.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A style of a base map. Its members are kept as read.
 */
@JsonDeserialize(builder = BaseMapStyle.Builder.class)
public class BaseMapStyle extends IdObject {

    /**
     * The styles.
     */
    public enum Name {
        /**
         * These raw values are also the strings that overlay JSON lists under "mapStyles" and
         * "defaultActiveOnMapStyles", since those lists hold this enum.
         */
        @JsonProperty("summer") SUMMER("summer"),
        @JsonProperty("winter") WINTER("winter"),
        @JsonProperty("hybrid") HYBRID("hybrid"),
        @JsonProperty("raster") RASTER("raster");

        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * The constant with the given raw value, or null.
         */
        public static Name from(String rawValue) {
            for (Name value : values()) {
                // Case-sensitive equals on the constant's value: from("winter") gives WINTER,
                // while from("Winter") and from(null) give null.
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Null when the JSON had no "name" key.
     */
    private final Name mStyleName;
    private final String mTitle;
    private final String mSubtitle;
    private final String mHelpKey;
    private final String mIconUrl;
    private final int mProFeature;
    private final boolean mPreselected;
    private final boolean mAvailableForOffline;
    private final boolean mAllowOfflineDownloadOverride;
    private final List<MapRoyalty> mMapRoyalties;
    private final List<MapRasterConfiguration> mRaster;
    /**
     * A LinkedHashSet keeps the read order and drops entries equal by AttributionEntry's equals.
     */
    private final Set<AttributionEntry> mAttributions;

    private BaseMapStyle(Builder builder) {
        super(builder);
        mStyleName = builder.mStyleName;
        mTitle = builder.mTitle;
        mSubtitle = builder.mSubtitle;
        mHelpKey = builder.mHelpKey;
        mIconUrl = builder.mIconUrl;
        mProFeature = builder.mProFeature;
        mPreselected = builder.mPreselected;
        mAvailableForOffline = builder.mAvailableForOffline;
        mAllowOfflineDownloadOverride = builder.mAllowOfflineDownloadOverride;
        // safeCopy returns a new ArrayList (empty for null), so the style does not share the
        // builder's lists.
        mMapRoyalties = CollectionUtils.safeCopy(builder.mMapRoyalties);
        mRaster = CollectionUtils.safeCopy(builder.mRaster);
        // A null set becomes an empty LinkedHashSet; otherwise this is an order-keeping copy.
        mAttributions = builder.mAttributions != null ? new LinkedHashSet<>(builder.mAttributions) : new LinkedHashSet<>();
    }

    public Name getStyleName() { return mStyleName; }
    public String getTitle() { return mTitle; }
    public String getSubtitle() { return mSubtitle; }
    public String getHelpKey() { return mHelpKey; }
    public String getIconUrl() { return mIconUrl; }
    public int getProFeature() { return mProFeature; }
    public boolean isPreselected() { return mPreselected; }
    public boolean isAvailableForOffline() { return mAvailableForOffline; }
    public boolean allowOfflineDownloadOverride() { return mAllowOfflineDownloadOverride; }
    /**
     * Returns the stored list itself, not a copy.
     */
    public List<MapRoyalty> getMapRoyalties() { return mMapRoyalties; }
    public List<MapRasterConfiguration> getRaster() { return mRaster; }
    public Set<AttributionEntry> getAttributions() { return mAttributions; }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        // build() on the returned builder copies the collections again, so the new style does not
        // share lists with this one.
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, BaseMapStyle> {
        /**
         * Every field starts at its Java default (null, 0, false), which is what the style gets
         * for any missing JSON key; unlike the overlay builder, no field starts at true.
         */
        private Name mStyleName;
        private String mTitle;
        private String mSubtitle;
        private String mHelpKey;
        private String mIconUrl;
        private int mProFeature;
        private boolean mPreselected;
        private boolean mAvailableForOffline;
        private boolean mAllowOfflineDownloadOverride;
        private List<MapRoyalty> mMapRoyalties;
        private List<MapRasterConfiguration> mRaster;
        private Set<AttributionEntry> mAttributions;

        public Builder() {
        }

        /**
         * Shares src's collections by reference until build() copies them.
         */
        public Builder(BaseMapStyle src) {
            super(src);
            mStyleName = src.mStyleName;
            mTitle = src.mTitle;
            mSubtitle = src.mSubtitle;
            mHelpKey = src.mHelpKey;
            mIconUrl = src.mIconUrl;
            mProFeature = src.mProFeature;
            mPreselected = src.mPreselected;
            mAvailableForOffline = src.mAvailableForOffline;
            mAllowOfflineDownloadOverride = src.mAllowOfflineDownloadOverride;
            mMapRoyalties = src.mMapRoyalties;
            mRaster = src.mRaster;
            mAttributions = src.mAttributions;
        }

        /**
         * The JSON key "name" feeds styleName.
         */
        @JsonProperty("name") public Builder styleName(Name value) { mStyleName = value; return this; }
        @JsonProperty("title") public Builder title(String value) { mTitle = value; return this; }
        @JsonProperty("subtitle") public Builder subtitle(String value) { mSubtitle = value; return this; }
        @JsonProperty("helpKey") public Builder helpKey(String value) { mHelpKey = value; return this; }
        @JsonProperty("iconUrl") public Builder iconUrl(String value) { mIconUrl = value; return this; }
        @JsonProperty("proFeature") public Builder proFeature(int value) { mProFeature = value; return this; }
        @JsonProperty("preselected") public Builder preselected(boolean value) { mPreselected = value; return this; }
        @JsonProperty("availableForOffline") public Builder availableForOffline(boolean value) { mAvailableForOffline = value; return this; }
        @JsonProperty("allowOfflineDownloadOverride") public Builder allowOfflineDownloadOverride(boolean value) { mAllowOfflineDownloadOverride = value; return this; }
        @JsonProperty("mapRoyalties") public Builder mapRoyalties(List<MapRoyalty> value) { mMapRoyalties = value; return this; }
        @JsonProperty("raster") public Builder raster(List<MapRasterConfiguration> value) { mRaster = value; return this; }
        @JsonProperty("attributions") public Builder attributions(Set<AttributionEntry> value) { mAttributions = value; return this; }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public BaseMapStyle build() {
            // Each call builds a new style with its own collection copies.
            return new BaseMapStyle(this);
        }
    }
}

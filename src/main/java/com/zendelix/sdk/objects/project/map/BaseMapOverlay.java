/*
 * Holds one overlay entry of a base map as read from JSON. Jackson builds it through the nested
 * Builder: it calls the annotated setter for each key present, then build(), whose private
 * constructor copies every collection so the object never holds a null list or set. The Name and
 * Type enums map JSON strings to constants, and Name.from does the same lookup for code that holds
 * a raw string. Given a style name, isAvailableOnMapStyle and isDefaultActiveOnMapStyle answer
 * from the two stored style lists. newBuilder seeds a Builder from an existing overlay so a
 * changed copy can be built.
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
 * A layer that can be shown over a base map. Its members are kept as read.
 */
@JsonDeserialize(builder = BaseMapOverlay.Builder.class)
public class BaseMapOverlay extends IdObject {

    /**
     * The overlays.
     */
    public enum Name {
        @JsonProperty("hiking") HIKING("hiking"),
        @JsonProperty("cycling") CYCLING("cycling"),
        @JsonProperty("mtb") MTB("mtb"),
        @JsonProperty("horse") HORSE("horse"),
        @JsonProperty("winter_alpine") WINTER_ALPINE("winter_alpine"),
        @JsonProperty("alerts") ALERTS("alerts"),
        @JsonProperty("avalanche_info") AVALANCHE_INFO("avalanche_info"),
        @JsonProperty("images") IMAGES("images"),
        /**
         * The constant is WEBCAM while its raw value is "webcams", so from("webcams") returns
         * WEBCAM but Name.valueOf("webcams") throws; convert raw strings through from or
         * mRawValue, never through the constant names.
         */
        @JsonProperty("webcams") WEBCAM("webcams"),
        @JsonProperty("buddyBeacon") BUDDY_BEACON("buddyBeacon");

        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * The constant with the given raw value, or null.
         */
        public static Name from(String rawValue) {
            // Linear search over the ten constants in declaration order.
            for (Name value : values()) {
                // Case-sensitive equals called on the constant's value, so a null rawValue never
                // matches and falls through to null instead of throwing; from("Hiking") or
                // from("buddybeacon") also give null.
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Where an overlay comes from.
     */
    public enum Type {
        /**
         * The only constant of this enum, and unlike Name there is no from lookup for it.
         */
        @JsonProperty("programmatic") PROGRAMMATIC("programmatic");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * Null when the JSON had no "name" key, since the builder field starts unset.
     */
    private final Name mOverlayName;
    private final Type mOverlayType;
    private final boolean mActivity;
    private final boolean mChangeable;
    private final boolean mInteractive;
    /**
     * Styles this overlay is offered on; after construction it is never null, and an empty list
     * means every style (see isAvailableOnMapStyle).
     */
    private final List<BaseMapStyle.Name> mMapStyles;
    /**
     * Styles on which the overlay starts switched on; empty means none.
     */
    private final List<BaseMapStyle.Name> mDefaultActiveOnMapStyles;
    private final String mTitle;
    private final String mSubtitle;
    private final String mHelpKey;
    private final String mIconUrl;
    /**
     * Read as a plain int; 0 when the key is absent, since the builder field starts at 0.
     */
    private final int mProFeature;
    private final boolean mPreselected;
    private final boolean mAvailableForOffline;
    private final boolean mAllowOfflineDownloadOverride;
    private final List<MapRoyalty> mMapRoyalties;
    private final List<MapRasterConfiguration> mRaster;
    /**
     * A LinkedHashSet keeps the read order and drops entries that are equal by AttributionEntry's
     * equals.
     */
    private final Set<AttributionEntry> mAttributions;

    /**
     * Lists pass through CollectionUtils.safeCopy, which returns a new ArrayList (empty for null),
     * so later changes to the builder's lists do not reach this object.
     */
    private BaseMapOverlay(Builder builder) {
        super(builder);
        mOverlayName = builder.mOverlayName;
        mOverlayType = builder.mOverlayType;
        mActivity = builder.mActivity;
        mChangeable = builder.mChangeable;
        mInteractive = builder.mInteractive;
        mMapStyles = CollectionUtils.safeCopy(builder.mMapStyles);
        mDefaultActiveOnMapStyles = CollectionUtils.safeCopy(builder.mDefaultActiveOnMapStyles);
        mTitle = builder.mTitle;
        mSubtitle = builder.mSubtitle;
        mHelpKey = builder.mHelpKey;
        mIconUrl = builder.mIconUrl;
        mProFeature = builder.mProFeature;
        mPreselected = builder.mPreselected;
        mAvailableForOffline = builder.mAvailableForOffline;
        mAllowOfflineDownloadOverride = builder.mAllowOfflineDownloadOverride;
        mMapRoyalties = CollectionUtils.safeCopy(builder.mMapRoyalties);
        mRaster = CollectionUtils.safeCopy(builder.mRaster);
        // Same rule as CollectionUtils.safeCopy for sets, written out: null becomes an empty
        // LinkedHashSet, otherwise an order-keeping copy.
        mAttributions = builder.mAttributions != null ? new LinkedHashSet<>(builder.mAttributions) : new LinkedHashSet<>();
    }

    public Name getOverlayName() { return mOverlayName; }
    public Type getOverlayType() { return mOverlayType; }
    public boolean isActivity() { return mActivity; }
    public boolean isChangeable() { return mChangeable; }
    public boolean isInteractive() { return mInteractive; }
    /**
     * The collection getters return the stored collection itself, not a copy.
     */
    public List<BaseMapStyle.Name> getMapStyles() { return mMapStyles; }
    public List<BaseMapStyle.Name> getDefaultActiveOnMapStyles() { return mDefaultActiveOnMapStyles; }
    public String getTitle() { return mTitle; }
    public String getSubtitle() { return mSubtitle; }
    public String getHelpKey() { return mHelpKey; }
    public String getIconUrl() { return mIconUrl; }
    public int getProFeature() { return mProFeature; }
    public boolean isPreselected() { return mPreselected; }
    public boolean isAvailableForOffline() { return mAvailableForOffline; }
    public boolean allowOfflineDownloadOverride() { return mAllowOfflineDownloadOverride; }
    public List<MapRoyalty> getMapRoyalties() { return mMapRoyalties; }
    public List<MapRasterConfiguration> getRaster() { return mRaster; }
    public Set<AttributionEntry> getAttributions() { return mAttributions; }
    /** Offered on the style; an overlay that names no styles is offered on all. */
    public boolean isAvailableOnMapStyle(BaseMapStyle.Name name) {
        // An empty mapStyles list means no restriction, so every style, even a null name, gives
        // true; otherwise the name must be listed. Example: with mapStyles [SUMMER], SUMMER gives
        // true and WINTER false; with mapStyles [], both give true.
        return mMapStyles.isEmpty() || mMapStyles.contains(name);
    }

    public boolean isDefaultActiveOnMapStyle(BaseMapStyle.Name name) {
        // No empty-list rule here, unlike isAvailableOnMapStyle: an empty list makes the overlay
        // default-active on no style.
        return mDefaultActiveOnMapStyles.contains(name);
    }

    /**
     * A fresh builder has changeable already true and every other flag false.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        // The builder starts with this overlay's values; build() on it copies the collections
        // again, so the two overlays end up with separate lists.
        return new Builder(this);
    }

    /**
     * Each setter stores the reference it is given; copying happens only once, in build().
     */
    public static final class Builder extends BaseBuilder<Builder, BaseMapOverlay> {
        private Name mOverlayName;
        private Type mOverlayType;
        private boolean mActivity;
        /**
         * Defaults to true, so an overlay whose JSON has no "changeable" key, or one built without
         * calling changeable(), is changeable; the other booleans default to false.
         */
        private boolean mChangeable = true;
        private boolean mInteractive;
        private List<BaseMapStyle.Name> mMapStyles;
        private List<BaseMapStyle.Name> mDefaultActiveOnMapStyles;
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
         * Takes over src's collections by reference; they are copied only when build() runs.
         */
        public Builder(BaseMapOverlay src) {
            super(src);
            mOverlayName = src.mOverlayName;
            mOverlayType = src.mOverlayType;
            mActivity = src.mActivity;
            mChangeable = src.mChangeable;
            mInteractive = src.mInteractive;
            mMapStyles = src.mMapStyles;
            mDefaultActiveOnMapStyles = src.mDefaultActiveOnMapStyles;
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

        @JsonProperty("name") public Builder overlayName(Name value) { mOverlayName = value; return this; }
        @JsonProperty("type") public Builder overlayType(Type value) { mOverlayType = value; return this; }
        @JsonProperty("activity") public Builder activity(boolean value) { mActivity = value; return this; }
        @JsonProperty("changeable") public Builder changeable(boolean value) { mChangeable = value; return this; }
        @JsonProperty("interactive") public Builder interactive(boolean value) { mInteractive = value; return this; }
        @JsonProperty("mapStyles") public Builder mapStyles(List<BaseMapStyle.Name> value) { mMapStyles = value; return this; }
        @JsonProperty("defaultActiveOnMapStyles") public Builder defaultActiveOnMapStyles(List<BaseMapStyle.Name> value) { mDefaultActiveOnMapStyles = value; return this; }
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
        public BaseMapOverlay build() {
            // Each call makes a new overlay with its own collection copies, so one builder can
            // build several independent objects.
            return new BaseMapOverlay(this);
        }
    }
}

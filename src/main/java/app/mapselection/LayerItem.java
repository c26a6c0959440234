/*
 * Defines the common model of the map layer list rows: each item has a list type, an optional key,
 * display texts, an icon, a pro level, an enabled flag and an optional lock badge. Subclasses only
 * pick the type. The badge decides locking: an item with a badge is not selectable and reports the
 * badge's pay feature, URL and error code. Equality uses type, key and title, so separately built
 * items with the same three values are interchangeable in sets and maps.
 */
package app.mapselection;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.project.map.PayFeature;

import app.basemap.LocationItems;

import java.util.Objects;

/**
 * An entry of the map layer list: a header, base map, style or overlay, keyed by its raw name.
 */
public abstract class LayerItem {

    /**
     * The view types of the list. Activity and additional layers can be switched off again.
     */
    public enum LayerType {
        /**
         * Each constant carries its view type number, whether rows of that type can be chosen at
         * all, and whether several may be chosen together; only activity and additional layers
         * allow that.
         */
        HEADER(0, false, false), BASE_MAP(1, true, false), STYLE(2, true, false), ACTIVITY_LAYER(3, true, true), ADDITIONAL_LAYER(4, true, true);

        private final int mValue;
        private final boolean mSelectable;
        private final boolean mMultiSelect;

        LayerType(int value, boolean selectable, boolean multiSelect) {
            mValue = value;
            mSelectable = selectable;
            mMultiSelect = multiSelect;
        }

        public int getValue() { return mValue; }
        public boolean isSelectable() { return mSelectable; }
        public boolean isMultiSelect() { return mMultiSelect; }

        /**
         * Maps a view type number back to its constant by a linear search; an unknown number such
         * as 7 falls back to HEADER rather than failing.
         */
        public static LayerType fromValue(int value) {
            for (LayerType type : values()) if (type.mValue == value) return type;
            return HEADER;
        }
    }

    @Nullable private final String mKey;
    private String mTitle;
    private String mSubtitle;
    private String mHelpKey;
    private String mIconUrl;
    private int mProFeature;
    /**
     * Items start enabled; setEnabled(false) makes isSelectable false even without a badge.
     */
    private boolean mEnabled = true;
    @Nullable private LocationItems.ProBadge mProBadge;

    protected LayerItem(@Nullable String key) {
        mKey = key;
    }

    public abstract LayerType getType();

    @Nullable public String getKey() { return mKey; }
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }
    public String getSubtitle() { return mSubtitle; }
    public void setSubtitle(String subtitle) { mSubtitle = subtitle; }
    public String getHelpKey() { return mHelpKey; }
    public void setHelpKey(String helpKey) { mHelpKey = helpKey; }
    public String getIconUrl() { return mIconUrl; }
    public void setIconUrl(String iconUrl) { mIconUrl = iconUrl; }
    /**
     * The int pro level is kept apart from the badge: getProLevel returns it, while getProFeature
     * reads the badge instead.
     */
    public void setProFeature(int proFeature) { mProFeature = proFeature; }
    public int getProLevel() { return mProFeature; }
    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    @Nullable public LocationItems.ProBadge getProBadge() { return mProBadge; }
    public void setProBadge(@Nullable LocationItems.ProBadge proBadge) { mProBadge = proBadge; }

    /** Locked items are not selected but report why they are locked. */
    public boolean isSelectable() { return mEnabled && mProBadge == null; }

    /** The feature that unlocks the item when bought, if any. */
    @Nullable public PayFeature getProFeature() { return mProBadge != null ? mProBadge.getPayFeature() : null; }

    @Nullable public String getUrl() { return mProBadge != null ? mProBadge.getUrl() : null; }

    public int getErrorCode() { return mProBadge != null ? mProBadge.getErrorCode() : 0; }

    @Override
    public boolean equals(Object o) {
        // Compares type, key and title with null-tolerant equals; hashCode hashes the same three
        // values, so equal items hash alike.
        return o instanceof LayerItem && ((LayerItem) o).getType() == getType() && Objects.equals(((LayerItem) o).mKey, mKey) && Objects.equals(((LayerItem) o).mTitle, mTitle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), mKey, mTitle);
    }
}

/*
 * Persists the chosen base map, a style for each base map and the enabled overlays in one private
 * SharedPreferences file, and resolves those saved names against the maps in a LocationItems. Each
 * read falls back from the saved name to a preselected entry and then to the first accessible one,
 * so a stale or no-longer-permitted name is skipped but not removed. Overlays are stored as two
 * name sets, split by isActivity. setOverlayEnabled resolves the current map, style and overlays
 * before rewriting both sets. The companion's listener helpers open the same file name, so they
 * see writes from any instance.
 */
package app.basemap

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle

class MapLayerPreferences private constructor(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE)

    /**
     * Returns null only when no base map passes hasAccess.
     */
    fun selectBaseMap(userMaps: LocationItems): BaseMap? {
        return preferences.getString(KEY_BASE_MAP, null)?.let { name ->
            userMaps.baseMaps.find { it.name == name && userMaps.hasAccess(it.proFeature, it.payFeature) }
        }
            ?: userMaps.baseMaps.find { it.isPreselected && userMaps.hasAccess(it.proFeature, it.payFeature) }
            ?: userMaps.baseMaps.find { userMaps.hasAccess(it.proFeature, it.payFeature) }
    }

    /**
     * Each base map remembers its own style, under base_map_variant_ plus the map name. Only
     * hasProAccess gates a style. Returns null when no base map resolves or none of its styles is
     * accessible.
     */
    fun selectBaseMapStyle(userMaps: LocationItems): BaseMapStyle? {
        val baseMap = selectBaseMap(userMaps) ?: return null
        val variantKey = getVariantKey(baseMap)
        return preferences.getString(variantKey, null)?.let { name ->
            baseMap.styles.find { it.styleName.mRawValue == name && userMaps.hasProAccess(it.proFeature) }
        }
            ?: baseMap.styles.find { it.isPreselected && userMaps.hasProAccess(it.proFeature) }
            ?: baseMap.styles.find { userMaps.hasProAccess(it.proFeature) }
    }

    /**
     * A set that was never saved (null) lets in overlays that are default-active on the given
     * style, while a saved empty set does not. With style null the defaults never apply. Example:
     * with nothing saved and overlay A default-active on the style, the result is [A]; after empty
     * sets are saved, it is []. Pro access is checked for every overlay.
     */
    fun selectOverlays(userMaps: LocationItems, selectedBaseMap: BaseMap, style: BaseMapStyle?): List<BaseMapOverlay> {
        val activityOverlayNames = preferences.getStringSet(KEY_ACTIVITY_OVERLAYS, null)
        val additionalOverlayNames = preferences.getStringSet(KEY_ADDITIONAL_OVERLAYS, null)
        return selectedBaseMap.overlays.filter {
            userMaps.hasProAccess(it.proFeature) &&
                    ((activityOverlayNames?.contains(it.overlayName.mRawValue) == true)
                            || (activityOverlayNames == null && style?.let { style -> it.isDefaultActiveOnMapStyle(style.styleName) } == true)
                            || (additionalOverlayNames?.contains(it.overlayName.mRawValue) == true)
                            || (additionalOverlayNames == null && style?.let { style -> it.isDefaultActiveOnMapStyle(style.styleName) } == true))
        }
    }

    /**
     * Both sets are always written, even when empty. Once this runs, the style defaults in
     * selectOverlays stop applying.
     */
    fun saveSelectedOverlays(overlays: Collection<BaseMapOverlay>) {
        val (activityOverlays, additionalOverlays) = overlays.partition { it.isActivity }

        preferences.edit()
            .putStringSet(KEY_ACTIVITY_OVERLAYS, activityOverlays.map { it.overlayName.mRawValue }.toSet())
            .apply()

        preferences.edit()
            .putStringSet(KEY_ADDITIONAL_OVERLAYS, additionalOverlays.map { it.overlayName.mRawValue }.toSet())
            .apply()
    }

    /**
     * Access is not checked here, and selectBaseMap later skips a saved map the user cannot
     * access. With styleName null, the map's previously saved style key is left as it is.
     */
    fun applyBaseMap(userMaps: LocationItems, baseMapName: String, styleName: BaseMapStyle.Name?): Boolean {
        val baseMap = userMaps.findBaseMap(baseMapName)
            ?: return false // unknown base map not updated

        if (styleName != null) {
            val newBaseMapStyle = baseMap.getStyleWithName(styleName)
                ?: return false // unknown map style not updated

            this.saveBaseMap(baseMap)
            this.saveBaseMapStyle(baseMap, newBaseMapStyle)

            return true
        }

        this.saveBaseMap(baseMap)
        return true
    }

    /**
     * Returns true even when the overlay was already in the requested state, and writes nothing
     * then. When the current selection came from style defaults, saving turns them into explicit
     * sets: with defaults A and B, enabling C stores A, B and C.
     */
    fun setOverlayEnabled(userMaps: LocationItems, overlayName: BaseMapOverlay.Name, isChecked: Boolean): Boolean {
        val selectedBaseMap = this.selectBaseMap(userMaps)
            ?: return false // no base map selected

        val newOverlay = selectedBaseMap.getOverlayWithName(overlayName)
            ?: return false // unknown overlay not updated

        val selectedBaseMapStyle = this.selectBaseMapStyle(userMaps)

        // With no resolvable style, the availability check is skipped.
        if (selectedBaseMapStyle != null && !newOverlay.isAvailableOnMapStyle(selectedBaseMapStyle.styleName)) {
            return false // unsupported overlay not updated
        }

        val selectedOverlays = selectOverlays(userMaps, selectedBaseMap, selectedBaseMapStyle).toMutableList()
        val isNewOverlaySelected = selectedOverlays.any { it.overlayName == overlayName }

        when {
            isChecked && !isNewOverlaySelected ->
                this.saveSelectedOverlays(selectedOverlays + newOverlay)

            !isChecked && isNewOverlaySelected ->
                this.saveSelectedOverlays(selectedOverlays.filter { it.overlayName != overlayName })
        }

        return true
    }

    private fun getVariantKey(baseMap: BaseMap): String {
        return "$KEY_MAP_VARIANT_PREFIX${baseMap.name}"
    }

    /**
     * Removes every key in the file, including each base map's saved style.
     */
    fun clearSelection() {
        preferences.edit().clear().apply()
    }

    fun saveBaseMap(baseMap: BaseMap) {
        preferences.edit().putString(KEY_BASE_MAP, baseMap.name).apply()
    }

    /**
     * Writing a null style makes SharedPreferences remove the key. selectBaseMapStyle then falls
     * back to the preselected style.
     */
    fun saveBaseMapStyle(baseMap: BaseMap, baseMapStyle: BaseMapStyle?) {
        preferences.edit().putString(getVariantKey(baseMap), baseMapStyle?.styleName?.mRawValue).apply()
    }

    companion object {
        private const val PREFERENCES_PREFIX = "MAP_LAYER_PREFERENCES"
        private const val KEY_BASE_MAP = "base_map"
        private const val KEY_MAP_VARIANT_PREFIX = "base_map_variant_"
        private const val KEY_ACTIVITY_OVERLAYS = "selected_map_overlay_names"
        private const val KEY_ADDITIONAL_OVERLAYS = "selected_map_additional_overlay_names"

        @JvmStatic
        fun create(context: Context): MapLayerPreferences =
            MapLayerPreferences(context)

        /**
         * SharedPreferences holds registered listeners weakly, so the caller must keep its own
         * reference for notifications to keep arriving.
         */
        @JvmStatic
        fun addPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            context.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun removePreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            context.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}

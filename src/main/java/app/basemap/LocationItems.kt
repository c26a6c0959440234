package app.basemap

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.map.PayFeature
import java.util.Locale

/**
 * The base maps of the project's map configuration as the signed-in user may use them: what the
 * user's membership level and bought features unlock, and the map display chosen in the
 * [MapLayerPreferences].
 */
class LocationItems(val user: User?, val configuration: MapConfiguration) {

    /** Why a layer is locked: the level it needs (1 Pro, 2 Pro+, ...) and the feature that unlocks it when bought. */
    class ProBadge(val errorCode: Int, val payFeature: PayFeature?, val url: String? = null)

    val baseMaps: List<BaseMap> get() = configuration.baseMaps

    /** The user's purchase target: purchases need a signed-in user. */
    val selectedProduct: User? get() = user

    private val level: Int get() = user?.membership?.level ?: -1

    fun hasProAccess(proFeature: Int): Boolean = proFeature <= 0 || level >= proFeature

    /** The level unlocks it, or the user bought its pay feature. */
    fun hasAccess(proFeature: Int, payFeature: PayFeature?): Boolean = hasProAccess(proFeature) ||
        payFeature != null && user?.membership?.subscriptions.orEmpty().any { it.payedContentId == payFeature.name }

    /** Null when the user may use the feature. */
    @JvmOverloads
    fun getProBadge(proFeature: Int, payFeature: PayFeature? = null): ProBadge? =
        if (hasAccess(proFeature, payFeature)) null else ProBadge(proFeature, payFeature)

    fun findBaseMap(name: String?): BaseMap? = baseMaps.find { it.name == name }

    /** The selected base map with its selected style and overlays; null when the user may use no base map. */
    fun getOfflineConfig(context: Context): OfflineMapConfig2? {
        val preferences = MapLayerPreferences.create(context)
        val baseMap = preferences.selectBaseMap(this) ?: return null
        val style = preferences.selectBaseMapStyle(this)
        return OfflineMapConfig2(context, Locale.getDefault().language, "en", baseMap, style, preferences.selectOverlays(this, baseMap, style))
    }

    /** The base map of that name in that style (none for null), without overlays. */
    fun findMapSource(context: Context, baseMapName: String?, styleName: BaseMapStyle.Name?): OfflineMapConfig2? {
        val baseMap = findBaseMap(baseMapName) ?: return null
        val style = styleName?.let { baseMap.getStyleWithName(it) ?: return null }
        return OfflineMapConfig2(context, Locale.getDefault().language, "en", baseMap, style, emptyList())
    }
}

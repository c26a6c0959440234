package app.livedata

import android.app.Application
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The category tree of one [CategoryTreeTypeValues]: routing trees come from the routing module,
 * all others from the category module. With [alwaysFetchFromService] each load asks the server.
 */
class CategoryTreeType @JvmOverloads constructor(
    application: Application,
    val type: CategoryTreeTypeValues,
    private val alwaysFetchFromService: Boolean = false
) : BroadcastLiveData<CategoryTree>(application) {

    enum class CategoryTreeTypeValues(val ooiType: OoiType, val routing: Boolean = false) {
        TOUR_TREE(OoiType.TOUR),
        TRACK_TREE(OoiType.TRACK),
        POI_TREE(OoiType.POI),
        HUT_TREE(OoiType.HUT),
        LODGING_TREE(OoiType.LODGING),
        GASTRONOMY_TREE(OoiType.GASTRONOMY),
        EVENT_TREE(OoiType.EVENT),
        OFFER_TREE(OoiType.OFFER),
        WEBCAM_TREE(OoiType.WEBCAM),
        SKIRESORT_TREE(OoiType.SKIRESORT),
        CONDITION_TREE(OoiType.CONDITION),
        FACILITY_TREE(OoiType.FACILITY),
        TASK_TREE(OoiType.TASK),
        FAVORED_SPORTS(OoiType.TOUR),
        ROUTING_TOUR_TREE(OoiType.TOUR, true),
        ROUTING_TRACK_TREE(OoiType.TRACK, true);

        companion object {
            /** The plain tree of the type; types without a tree of their own share the POI tree. */
            @JvmStatic
            fun fromOoiType(ooiType: OoiType?): CategoryTreeTypeValues =
                entries.firstOrNull { !it.routing && it != FAVORED_SPORTS && it.ooiType == ooiType } ?: POI_TREE
        }
    }

    override fun onUpdate() {
        load(alwaysFetchFromService)
    }

    override fun refresh() {
        load(true)
    }

    private fun load(forceUpdate: Boolean) {
        val options = if (forceUpdate) CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build() else null
        val request = if (type.routing) oax.routing().loadTree(type.ooiType, options) else oax.category().loadTree(type.ooiType, options)
        request.async { tree -> value = tree }
    }
}

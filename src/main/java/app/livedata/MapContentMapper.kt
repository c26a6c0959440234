/*
 * Builds AlertFeatures with a flag that is true while index is below alertsLiveData.zoomLevel,
 * read on each call: index 3 with zoom level 5 gives true.
 */
package app.livedata

import app.map.features.AlertFeatures
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class MapContentMapper(
    private val index: Int,
    private val alertsLiveData: MapContentViewModel.AlertsLiveData
) : (List<OoiDetailed>) -> AlertFeatures {

    override fun invoke(it: List<OoiDetailed>) = AlertFeatures(it, index < alertsLiveData.zoomLevel)
}

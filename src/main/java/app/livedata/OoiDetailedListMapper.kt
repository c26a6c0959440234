package app.livedata

import app.map.features.NearbyFeatures
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

object OoiDetailedListMapper : (List<OoiDetailed>?) -> NearbyFeatures {

    /**
     * A null list reaches NearbyFeatures unchanged; no empty list is substituted.
     */
    override fun invoke(list: List<OoiDetailed>?) = NearbyFeatures(list)
}

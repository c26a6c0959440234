package app.livedata

import app.map.features.RecommendedData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

object OoiDetailedListWrapper : (List<OoiDetailed>?) -> RecommendedData {

    /**
     * A null list is passed through for RecommendedData to handle.
     */
    override fun invoke(list: List<OoiDetailed>?) = RecommendedData(list)
}

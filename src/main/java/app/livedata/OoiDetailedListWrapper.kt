/*
 * Wraps detailed objects into RecommendedOois, handing a null list on as null, unlike
 * OoiDetailedListMapper.
 */
package app.livedata

import app.map.features.RecommendedOois
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

object OoiDetailedListWrapper : (List<OoiDetailed>?) -> RecommendedOois {

    override fun invoke(list: List<OoiDetailed>?) = RecommendedOois(list)
}

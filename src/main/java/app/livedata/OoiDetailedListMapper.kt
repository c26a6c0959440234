/*
 * Maps detailed objects into NearbyFeatures, which is always built from a non-null list.
 */
package app.livedata

import app.map.features.NearbyFeatures
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

object OoiDetailedListMapper : (List<OoiDetailed>?) -> NearbyFeatures {

    /**
     * A null list gives empty NearbyFeatures.
     */
    override fun invoke(list: List<OoiDetailed>?) = NearbyFeatures(list.orEmpty())
}

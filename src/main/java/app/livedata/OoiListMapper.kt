/*
 * Wraps a non-null list of detailed objects into DradeZoFeatures with one constructor call.
 */
package app.livedata

import app.map.features.DradeZoFeatures
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

object OoiListMapper : (List<OoiDetailed>) -> DradeZoFeatures {

    override fun invoke(it: List<OoiDetailed>) = DradeZoFeatures(it)
}

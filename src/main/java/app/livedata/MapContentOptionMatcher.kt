/*
 * Predicate matching any content option whose value equals the stored option's value, whatever the
 * instance.
 */
package app.livedata

import com.zendelix.sdk.objects.ooi.MapContentOption

class MapContentOptionMatcher(private val option: MapContentOption) : (MapContentOption) -> Boolean {

    override fun invoke(it: MapContentOption) = it.value == option.value
}

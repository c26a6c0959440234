package app.livedata

import app.map.features.MapSelection

class FilterIdentityMatcher(
    private val option: MapSelection.Entry,
) : (MapSelection.Entry) -> Boolean {

    /**
     * Identity, not equals: an equal but separate entry does not match.
     */
    override fun invoke(it: MapSelection.Entry) = it === option
}

/*
 * Predicate true only for the very instance held as option; an equal but separate item does not
 * match.
 */
package app.livedata

import app.map.features.MapSelection

class FilterIdentityMatcher(
    private val option: MapSelection.MapSelectionItem,
) : (MapSelection.MapSelectionItem) -> Boolean {

    override fun invoke(it: MapSelection.MapSelectionItem) = it === option
}

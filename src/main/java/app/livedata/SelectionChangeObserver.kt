/*
 * Delegate for the nullable selected filter option that refreshes the interactive elements'
 * overlay highlight whenever the selection changes, including to or from null.
 */
package app.livedata

import app.map.features.OverlayFilter
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class SelectionChangeObserver(
    initialValue: OverlayFilter.FilterOption?,
    private val liveData: MapContentViewModel.InteractiveElementsLiveData,
) : ObservableProperty<OverlayFilter.FilterOption?>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: OverlayFilter.FilterOption?, newValue: OverlayFilter.FilterOption?) {
        // Compared with equals, so assigning an equal option triggers no refresh.
        if (oldValue != newValue) {
            liveData.updateOverlayHighlight()
        }
    }
}

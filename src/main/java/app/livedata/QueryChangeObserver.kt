/*
 * String delegate that asks the interactive elements live data to refresh its overlay highlight
 * whenever the query text really changes; assigning the same text does nothing.
 */
package app.livedata

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class QueryChangeObserver(
    initialValue: String,
    private val liveData: MapContentViewModel.InteractiveElementsLiveData,
) : ObservableProperty<String>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        if (oldValue != newValue) {
            liveData.updateOverlayHighlight()
        }
    }

}

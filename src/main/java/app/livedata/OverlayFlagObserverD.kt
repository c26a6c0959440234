/*
 * Delegate for a Boolean flag on MapContentViewModel: every real change reloads alerts from the
 * current alerts live data value, and switching on then also calls onMapMoved with the current
 * viewport.
 */
package app.livedata

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class OverlayFlagObserverD(
    initialValue: Boolean,
    private val viewModel: MapContentViewModel,
) : ObservableProperty<Boolean>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (oldValue != newValue) {
            viewModel.loadAlerts(viewModel.alertsLiveData.value)
            if (newValue) {
                val zoom = viewModel.getZoom()
                val boundingBox = viewModel.getBoundingBox()
                // If zoom or bounding box is still unknown, only the reload runs.
                if (zoom != null && boundingBox != null) {
                    viewModel.onMapMoved(zoom, boundingBox)
                }
            }
        }
    }

}

/*
 * Feeds externally supplied heading and accuracy values to the map's location component by acting
 * as its compass engine. setCompassData() stores each reading and notifies registered listeners
 * only about the values that changed; the getters return the stored reading.
 */
package com.zendelix.showcase.map

import app.map.features.SearchResult
import com.mapbox.mapboxsdk.location.CompassEngine
import com.mapbox.mapboxsdk.location.CompassListener

internal class CompassEngineImpl : CompassEngine {

    private val listeners: MutableList<CompassListener> = ArrayList()
    private var lastCompassData: SearchResult? = null

    fun setCompassData(compassData: SearchResult) {
        // The first reading counts as a change for both values, so listeners always receive an
        // initial heading and accuracy.
        val headingChanged = lastCompassData == null || compassData.heading() != lastCompassData!!.heading()
        val accuracyChanged = lastCompassData == null || compassData.accuracy() != lastCompassData!!.accuracy()

        lastCompassData = compassData

        if (headingChanged) {
            for (listener in listeners) {
                listener.onCompassChanged(compassData.heading())
            }
        }

        if (accuracyChanged) {
            for (listener in listeners) {
                listener.onCompassAccuracyChange(compassData.accuracy())
            }
        }
    }

    override fun removeCompassListener(compassListener: CompassListener) {
        listeners.remove(compassListener)
    }

    override fun getLastHeading(): Float {
        // Before any data arrives, heading and accuracy both report 0.
        return lastCompassData?.heading() ?: 0.0f
    }

    override fun getLastAccuracySensorStatus(): Int = lastCompassData?.accuracy() ?: 0

    override fun addCompassListener(compassListener: CompassListener) {
        // Duplicate registrations are ignored, so each listener is notified once per change.
        if (!listeners.contains(compassListener)) {
            listeners.add(compassListener)
        }
    }
}

package com.zendelix.showcase.map

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import sensor.CompassSensor

/**
 * The map's compass button. Its needle turns against the map's bearing; on a north-up map it
 * follows the device heading instead.
 */
class FabCompass @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FloatingActionButton(context, attrs, defStyleAttr) {

    private var mapRotation = 0
    private var compassRotation = 0

    /** Degrees the map is turned, negated (e.g. -46 for a bearing of 45.6). */
    fun setMapRotation(degrees: Int) {
        mapRotation = degrees
        update()
    }

    /** Degrees of the device heading, negated. */
    fun setCompassRotation(degrees: Int) {
        compassRotation = degrees
        update()
    }

    /** Whether the device can tell its heading. */
    fun isCompassAvailable(): Boolean = CompassSensor.getInstance(context).isAvailable

    private fun update() {
        rotation = (if (mapRotation != 0) mapRotation else compassRotation).toFloat()
    }
}

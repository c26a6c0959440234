/*
 * Draws an exposition as eight overlay images, one per compass direction, inside an inflated
 * layout. Both constructors inflate the layout and look up the images; setExpositionVisible then
 * toggles one direction between VISIBLE and GONE, and setExpositionsVisible applies the same flag
 * to each member of a set, leaving directions outside the set as they were.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.sdk.objects.ooi.Exposition
import de.geomobile.tourinfo.R

class ExpositionView : CoordinatorLayout {
    private var northImage: ImageView? = null
    private var northEastImage: ImageView? = null
    private var eastImage: ImageView? = null
    private var southEastImage: ImageView? = null
    private var southImage: ImageView? = null
    private var southWestImage: ImageView? = null
    private var westImage: ImageView? = null
    private var northWestImage: ImageView? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        ViewGroup.inflate(context, R.layout.view_exposition, this)

        // Image ids carry degrees clockwise from north, so exposition_0 is north and
        // exposition_315 is north-west.
        northImage = findViewById(R.id.exposition_0)
        northEastImage = findViewById(R.id.exposition_45)
        eastImage = findViewById(R.id.exposition_90)
        southEastImage = findViewById(R.id.exposition_135)
        southImage = findViewById(R.id.exposition_180)
        southWestImage = findViewById(R.id.exposition_225)
        westImage = findViewById(R.id.exposition_270)
        northWestImage = findViewById(R.id.exposition_315)
    }

    private fun hideAll() {
        northImage?.visibility = View.GONE
        northEastImage?.visibility = View.GONE
        eastImage?.visibility = View.GONE
        southEastImage?.visibility = View.GONE
        southImage?.visibility = View.GONE
        southWestImage?.visibility = View.GONE
        westImage?.visibility = View.GONE
        northWestImage?.visibility = View.GONE
    }

    fun setExpositionVisible(exposition: Exposition, isVisible: Boolean) {
        // Hidden images use GONE, so they take no part in layout.
        val visibility = if (isVisible) VISIBLE else GONE

        // Exposition values other than the eight directions fall to the else branch and change
        // nothing.
        when (exposition) {
            Exposition.NORTH -> northImage?.visibility = visibility
            Exposition.NORTH_EAST -> northEastImage?.visibility = visibility
            Exposition.EAST -> eastImage?.visibility = visibility
            Exposition.SOUTH_EAST -> southEastImage?.visibility = visibility
            Exposition.SOUTH -> southImage?.visibility = visibility
            Exposition.SOUTH_WEST -> southWestImage?.visibility = visibility
            Exposition.WEST -> westImage?.visibility = visibility
            Exposition.NORTH_WEST -> northWestImage?.visibility = visibility
            else -> {}
        }
    }

    /**
     * To show exactly one set, callers must hide the other directions themselves, since only
     * members of the set are touched.
     */
    fun setExpositionsVisible(expositions: Set<Exposition>, isVisible: Boolean) {
        for (item in expositions) {
            setExpositionVisible(item, isVisible)
        }
    }
}

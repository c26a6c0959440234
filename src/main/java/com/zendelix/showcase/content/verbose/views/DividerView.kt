/*
 * Inflates view_divider into this FrameLayout and, when asked, removes the margins of the inner
 * divider. Both flags default to true, which keeps the margins set in the layout; false clears top
 * and bottom or left and right margins. The generated overloads suit XML inflation, and the
 * three-argument constructor is used from code.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import de.geomobile.tourinfo.R

class DividerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    verticalSpacing: Boolean = true,
    horizontalSpacing: Boolean = true
) : FrameLayout(context, attrs, defStyle) {

    init {
        configureMargins(context, verticalSpacing, horizontalSpacing)
    }

    constructor(context: Context,
                verticalSpacing: Boolean,
                horizontalSpacing: Boolean) : this(context, null, 0, verticalSpacing, horizontalSpacing)

    private fun configureMargins(context: Context, verticalSpacing: Boolean, horizontalSpacing: Boolean) {
        val view = inflate(context, R.layout.view_divider, this)
        // When both margins are kept, the inflated layout is used as it is.
        if (!verticalSpacing || !horizontalSpacing) {
            val v = view.findViewById<View>(R.id.divider_view)
            // The cast holds because the divider's parent is this FrameLayout.
            val params = v.layoutParams as LayoutParams
            if (!verticalSpacing) {
                params.bottomMargin = 0
                params.topMargin = 0
            }
            if (!horizontalSpacing) {
                params.leftMargin = 0
                params.rightMargin = 0
            }
            // Assigning the params again makes the edited margins take effect.
            v.layoutParams = params
        }
    }
}

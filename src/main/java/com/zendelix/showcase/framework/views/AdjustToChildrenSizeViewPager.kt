/*
 * Sizes a ViewPager to its tallest child: after a normal measure pass, each child is measured at
 * the available width with unbounded height, and the pager is measured again with that maximum as
 * an exact height.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager

/**
 * Allows ViewPager resize to children size
 */
class AdjustToChildrenSizeViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Children get the spec size minus horizontal padding, floored at zero; for example an
        // exact 1080 with 16 padding per side gives 1048.
        val width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight)
        val height: Int = 0
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec))
        var childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
        var maxChildHeight = 0
        for (child in this.children) {
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
            val h = child.measuredHeight
            maxChildHeight = Math.max(maxChildHeight, h)
        }

        // With no children, or only zero-height ones, the first pass stands.
        if (maxChildHeight != 0) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY))
        }
    }
}

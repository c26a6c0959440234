/*
 * Forces the pager's height to three quarters of the screen's shorter side, ignoring the parent's
 * height spec; a 1080 by 2340 screen gives 1080 * 3 / 4 = 810.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import app.util.DisplayMetricsHolder
import kotlin.math.min

class HeightWrapViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val rect = DisplayMetricsHolder.screenSizeProvider.displayMetricsFor(context)
        val defaultHeight = min(rect.width(), rect.height())
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(defaultHeight * 3 / 4, MeasureSpec.EXACTLY))
    }
}

/*
 * Fills whatever space the parent offers, ignoring the video's own aspect ratio.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class ScalableVideoView(context: Context, attrs: AttributeSet?) : VideoView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Spec size for EXACTLY or AT_MOST; UNSPECIFIED falls back to zero.
        val width = getDefaultSize(0, widthMeasureSpec)
        val height = getDefaultSize(0, heightMeasureSpec)

        setMeasuredDimension(width, height)
    }
}

package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.widget.ImageView
import u4.i_2
import v4.d_2

class DrawableImageTarget(
    private val imageView: ImageView
) : i_2<Drawable>() {
    /**
     * Sets the loaded drawable directly and ignores any transition.
     */
    override fun a(resource: Drawable, transition: d_2<in Drawable>?) {
        imageView.setImageDrawable(resource)
    }
}

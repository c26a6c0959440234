package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.SimpleTarget as i_2
import com.bumptech.glide.request.transition.Transition as d_2

class DrawableImageTarget(
    private val imageView: ImageView
) : i_2<Drawable>() {
    /**
     * Sets the loaded drawable directly and ignores any transition.
     */
    override fun onResourceReady(resource: Drawable, transition: d_2<in Drawable>?) {
        imageView.setImageDrawable(resource)
    }
}

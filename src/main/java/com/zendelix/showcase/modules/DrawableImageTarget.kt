/*
 * Puts a Drawable that Glide has finished loading into the given ImageView. The transition
 * argument is ignored, so no transition animation is applied.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class DrawableImageTarget(
    private val imageView: ImageView
) : SimpleTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        imageView.setImageDrawable(resource)
    }
}

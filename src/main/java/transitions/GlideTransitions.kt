package transitions

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/** The cross-fade that images fade in with when Glide has loaded them. */
object GlideTransitions {
    @JvmStatic fun crossFade(): DrawableTransitionOptions = DrawableTransitionOptions.withCrossFade()
    @JvmStatic fun withCrossFade(): DrawableTransitionOptions = crossFade()
    @JvmStatic fun defaultTransition(): DrawableTransitionOptions = crossFade()
}

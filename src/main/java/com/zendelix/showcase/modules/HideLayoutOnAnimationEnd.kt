/*
 * Hides the fragment's tools card after an animation ends, but only when visible is false. Start,
 * cancel and repeat events do nothing.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.view.View

class HideLayoutOnAnimationEnd(
    private val visible: Boolean,
    private val fragment: TourPlannerModuleFragment
) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        // Hiding at the end, not the start, keeps the card on screen while the animation runs.
        if (!visible) {
            fragment.toolsCardView?.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}

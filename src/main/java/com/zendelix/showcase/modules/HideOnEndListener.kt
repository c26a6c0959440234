/*
 * Animator listener that hides its view when the animation ends, unless keepVisible is set.
 * Animator also calls onAnimationEnd after a cancel, so a cancelled animation hides the view too.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.view.View

class HideOnEndListener(private val keepVisible: Boolean, private val view: View) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
        // Nothing to do.
    }

    override fun onAnimationEnd(animation: Animator) {
        if (!keepVisible) {
            view.setVisibility(View.GONE)
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        // Nothing to do.
    }

    override fun onAnimationRepeat(animation: Animator) {
        // Nothing to do.
    }
}

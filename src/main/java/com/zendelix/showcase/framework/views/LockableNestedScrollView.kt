/*
 * Adds a lock to NestedScrollView: while locked it neither intercepts nor handles touch events and
 * reports it cannot scroll horizontally, so touches pass on to other views. The && short-circuits,
 * so the superclass is not consulted while locked.
 */
package com.zendelix.showcase.framework.views

import androidx.core.widget.NestedScrollView

class LockableNestedScrollView(context: android.content.Context, attrs: android.util.AttributeSet) : NestedScrollView(context, attrs) {
    private var locked = false

    override fun onInterceptTouchEvent(motionEvent: android.view.MotionEvent): Boolean {
        return !locked && super.onInterceptTouchEvent(motionEvent)
    }

    override fun onTouchEvent(motionEvent: android.view.MotionEvent): Boolean {
        return !locked && super.onTouchEvent(motionEvent)
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        return !locked && super.canScrollHorizontally(direction)
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }
}

/*
 * Stops a ViewPager from being swiped while locked: touch interception and handling return false
 * without reaching the superclass, and horizontal scroll checks answer false to any caller.
 * setLocked takes effect from the next event.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class LockableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    private var locked = false

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    override fun onInterceptTouchEvent(motionEvent: MotionEvent): Boolean {
        return !locked && super.onInterceptTouchEvent(motionEvent)
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        return !locked && super.onTouchEvent(motionEvent)
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        return !locked && super.canScrollHorizontally(direction)
    }
}

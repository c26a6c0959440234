/*
 * Slides a view downward out of place on a positive-dy touch scroll and back on a zero or negative
 * one. It also inherits the keyboard handling that fades the view out while the soft keyboard is
 * open. A fling projected to land past most of the scroll target's height brings the view back and
 * restores its alpha and clicks.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class TranslateBottomBehavior extends KeyboardAwareBehavior<View> {

    public boolean hidden;


    public TranslateBottomBehavior() {
    }

    public TranslateBottomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child,
                                       View directTargetChild, View target, int nestedScrollAxes, int type) {

        if (type == ViewCompat.TYPE_TOUCH &&
                nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) {

            // Only listen to vertical scrolls from touch interaction
            return true;
        }

        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild,
                target, nestedScrollAxes, type);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, View child,
                                 View target, float velocityX, float velocityY, boolean consumed) {

        // The landing point is estimated as the current scroll plus an eighth of the velocity. For
        // example, scrollY 2000 with velocity -4000 gives 2000 - 500 = 1500, which exceeds 0.8 of
        // a 1000-pixel height and shows the view.
        final float offset = velocityY / 8f;
        if (target.getScrollY() + offset > target.getHeight() * 0.8) {
            hidden = false;

            child.animate().cancel();
            child.animate().setListener(null);

            child.animate().translationY(0).start();

            showView(child);

        }

        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child,
                                  View target, int dx, int dy, int[] consumed, int type) {

        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

        if (type == ViewCompat.TYPE_TOUCH) {
            if (Math.abs(dy) < 10)
                return;

            if (dy > 0 && !hidden) {
                hidden = true;

                // Moving down by the measured height plus vertical padding pushes the view fully
                // below its resting place.
                final float toY = child.getMeasuredHeight() + child.getPaddingTop() + child.getPaddingBottom();

                child.animate().setListener(null);

                child.animate().translationY(toY).start();

            } else if (dy <= 0 && hidden) {
                hidden = false;

                // Cancelling stops the slide-out if it is still running.
                child.animate().cancel();
                child.animate().setListener(null);

                child.animate().translationY(0).start();
            }
        }
    }
}

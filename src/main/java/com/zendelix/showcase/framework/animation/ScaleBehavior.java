/*
 * Scales any child view to zero when a vertical touch scroll has positive dy, and back to full
 * size when dy turns zero or negative, the same rule FabBehavior applies to a button. The scaled
 * flag tracks state so each direction change triggers one animation. resetScale restores the view
 * instantly, outside of scrolling.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class ScaleBehavior extends CoordinatorLayout.Behavior<View> {

    public boolean scaled;


    public ScaleBehavior() {
    }

    public ScaleBehavior(Context context, AttributeSet attrs) {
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

        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child,
                                  View target, int dx, int dy, int[] consumed, int type) {

        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

        if (type == ViewCompat.TYPE_TOUCH) {
            // Deltas under 10 pixels are ignored so that small finger jitter does not toggle the
            // scale.
            if (Math.abs(dy) < 10) {
                return;
            }

            if (dy > 0 && !scaled) {
                scaled = true;

                final float toY = 0;

                child.animate().scaleX(toY).scaleY(toY).start();
                child.animate().setListener(null);

                // Clicks are disabled so the shrunken view cannot be tapped.
                child.setClickable(false);

            } else if (dy <= 0 && scaled) {
                scaled = false;

                child.animate().cancel();
                child.animate().setListener(null);

                child.animate().scaleX(1).scaleY(1).start();

                child.setClickable(true);
            }
        }
    }

    /**
     * Sets the scale directly without animation and clears the flag, so the next positive-dy
     * scroll shrinks the view again; a null view leaves everything unchanged.
     */
    public void resetScale(View view) {
        if (view != null) {
            scaled = false;

            view.setScaleX(1);
            view.setScaleY(1);

            view.setClickable(true);
        }
    }
}

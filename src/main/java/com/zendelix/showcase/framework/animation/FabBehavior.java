/*
 * Shrinks a FloatingActionButton to zero scale when a vertical touch scroll has positive dy, and
 * grows it back when dy turns zero or negative. The hidden flag records the current state, so a
 * direction change starts one animation instead of one per scroll event.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabBehavior extends FloatingActionButton.Behavior {

    public FabBehavior(Context context, AttributeSet attrs) {
    }

    public boolean hidden;


    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes, int type) {

        if (type == ViewCompat.TYPE_TOUCH &&
                nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) {

            // Only listen to vertical scrolls from touch interaction
            return true;
        }

        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                  View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

        if (type == ViewCompat.TYPE_TOUCH) {
            // Deltas under 10 pixels are ignored so that small finger jitter does not toggle the
            // button.
            if (Math.abs(dy) < 10) {
                return;
            }

            if (dy > 0 && !hidden) {
                hidden = true;

                final float toY = 0;

                child.animate().scaleX(toY).scaleY(toY).start();
                child.animate().setListener(null);

                // A zero-scale button could still take taps, so clicks are disabled while it is
                // hidden.
                child.setClickable(false);

            } else if (dy <= 0 && hidden) {
                hidden = false;

                // Cancelling first stops a shrink that may still be running before the grow
                // begins.
                child.animate().cancel();
                child.animate().setListener(null);

                child.animate().scaleX(1).scaleY(1).start();

                child.setClickable(true);
            }
        }
    }
}

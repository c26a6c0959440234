/*
 * Keeps a footer view docked beneath an anchor view found inside a NestedScrollView. When the
 * anchor scrolls up past the footer's resting screen position, the footer is translated up by the
 * same amount so it follows the anchor; otherwise it rests at zero translation. The dependency
 * check captures the footer, resolves the anchor, and subscribes to the scroll view's scroll
 * changes and to an AppBarLayout's offset changes. Both callbacks then funnel into
 * updateTranslation. Without an anchor id, including when no attributes were given, the footer is
 * hidden.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;

import app.common.ResourceStyleables;

public class DockingFooterBehavior extends CoordinatorLayout.Behavior<View>
        implements AppBarLayout.OnOffsetChangedListener, NestedScrollView.OnScrollChangeListener {

    public View anchor;
    public View footer;
    public int[] location;
    public int anchorId;
    /**
     * Untranslated screen Y of the footer; it stays -1 until a NestedScrollView dependency is
     * seen.
     */
    public int baseY = -1;


    public DockingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, ResourceStyleables.DockingFooterBehaviorLayout);
            anchorId = ta.getResourceId(0, 0);
            ta.recycle();
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent,
                     View child, View dependency) {
        if (anchorId != 0) {
            if (dependency instanceof NestedScrollView) {
                NestedScrollView scrollView = (NestedScrollView) dependency;

                location = new int[2];

                int[] location = new int[2];
                child.getLocationOnScreen(location);
                // Subtracting the current translation gives the resting position, e.g. screen Y
                // 1200 with translation -100 yields baseY 1300.
                baseY = Math.round(location[1] - child.getTranslationY());
                this.footer = child;
                this.anchor = scrollView.findViewById(anchorId);
                scrollView.setOnScrollChangeListener(this);

            } else if (dependency instanceof AppBarLayout) {
                ((AppBarLayout) dependency).addOnOffsetChangedListener(this);
            }

        } else {
            child.setVisibility(View.GONE);
        }

        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        updateTranslation();
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateTranslation();
    }

    public final void updateTranslation() {
        // The anchor and the shared location array are both set on the NestedScrollView path, so a
        // non-null anchor means the array exists.
        if (anchor != null) {
            anchor.getLocationOnScreen(location);

            int diff = location[1] - baseY;

            // With baseY 1300, an anchor at screen Y 900 gives diff -400 and lifts the footer to
            // the anchor's Y; an anchor at 1500 leaves translation 0.
            if (location[1] <= baseY) {
                footer.setTranslationY(diff);
            } else {
                footer.setTranslationY(0);
            }
        }
    }
}

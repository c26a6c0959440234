/*
 * Hides its child while the soft keyboard appears to be open and shows it again when it closes.
 * Hiding means zero alpha plus disabled clicks across the child's whole subtree. On layout, a
 * global layout listener is attached to the child's view tree and removed again when the child
 * detaches. That listener tracks the child's bottom edge and calls hideView or showView, which
 * subclasses may override.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class KeyboardAwareBehavior<T extends View> extends CoordinatorLayout.Behavior<T> {

    public boolean listening = false;

    public void showView(T view) {
        view.setAlpha(1f);

        // Clickability is restored on every descendant because hideView turned all of them off.
        setClickableRecursive(view, true);
    }

    public void hideView(T view) {
        view.setAlpha(0f);

        // An invisible view would still catch taps, so the whole subtree stops being clickable.
        setClickableRecursive(view, false);
    }

    /**
     * Walks the subtree depth-first, setting the flag on the view itself and then on every
     * descendant.
     */
    public final void setClickableRecursive(View v, boolean clickable) {
        v.setClickable(clickable);
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setClickableRecursive(vg.getChildAt(i), clickable);
            }
        }
    }

// ----------------------------------------------------------

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, T child, int layoutDirection) {
        // Registers at most once per behavior instance while the child stays attached. The flag
        // is cleared only when that child detaches, so until then later layouts of another child
        // add no listener.
        if (!listening) {
            final GlobalLayoutListener<T> layoutListener = new GlobalLayoutListener<>(parent.getContext(), this, child);
            child.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            child.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    // Both listeners are dropped here, so none outlives this attachment, and the
                    // next layout after reattaching registers a fresh pair.
                    v.removeOnAttachStateChangeListener(this);
                    listening = false;
                }
            });
            listening = true;
        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    public KeyboardAwareBehavior() {
        super();
    }

    public KeyboardAwareBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

// ----------------------------------------------------------

    public static class GlobalLayoutListener<T extends View> implements ViewTreeObserver.OnGlobalLayoutListener {

        public final InputMethodManager inputMethodManager;
        public final KeyboardAwareBehavior<T> behavior;
        public final T view;

        public int lastBottom;
        public boolean keyboardVisible;


        public GlobalLayoutListener(Context context, KeyboardAwareBehavior<T> behavior, T view) {
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            this.behavior = behavior;
            this.view = view;

            // -1 marks that no bottom has been recorded yet.
            lastBottom = -1;
            keyboardVisible = false;
        }

        @Override
        public void onGlobalLayout() {
            // The first callback only records a baseline, since there is nothing to compare
            // against yet.
            if (lastBottom == -1) {
                lastBottom = view.getBottom();
                return;
            }

            // A shrinking bottom while the input method accepts text is taken as the keyboard
            // opening. For example, a bottom dropping from 1800 to 1100 hides the view, and
            // growing back to 1800 shows it. keyboardVisible prevents repeated hides or shows.
            if (lastBottom > view.getBottom() && inputMethodManager.isAcceptingText() && !keyboardVisible) {
                keyboardVisible = true;

                behavior.hideView(view);

            } else if (lastBottom < view.getBottom() && keyboardVisible) {
                keyboardVisible = false;

                behavior.showView(view);
            }

            lastBottom = view.getBottom();
        }
    }

}

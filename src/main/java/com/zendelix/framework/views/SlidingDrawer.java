/*
 * Tracks one open flag, shows every child while it is set and hides them with GONE otherwise.
 * open, close and the animate variants all go through setOpened. That method updates the children
 * and calls the matching listener only when the flag really changes. The drawer starts closed, so
 * children inflated from layout are hidden once inflation ends.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A drawer whose content shows when opened and hides when closed; disable() freezes it while the content is touched. */
public class SlidingDrawer extends FrameLayout {

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;
    private boolean opened;
    private int expandedOffset;

    public SlidingDrawer(Context context) {
        this(context, null);
    }

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs before any child exists, so inflated children rely on onFinishInflate.
        applyState();
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        closeListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() {
        setOpened(true);
    }

    public void close() {
        setOpened(false);
    }

    public void animateOpen() {
        setOpened(true);
    }

    public void animateClose() {
        setOpened(false);
    }

    public void enable() {
        setEnabled(true);
    }

    public void disable() {
        setEnabled(false);
    }

    public int getExpandedOffset() {
        return expandedOffset;
    }

    public void setExpandedOffset(int offset) {
        expandedOffset = offset;
    }

    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    private void setOpened(boolean open) {
        // Repeated opens or closes neither touch the views nor call the listeners again.
        if (opened == open) {
            return;
        }
        opened = open;
        // Children change before the listener runs, so a listener already sees the new visibility.
        applyState();
        if (open && openListener != null) {
            openListener.onDrawerOpened();
        } else if (!open && closeListener != null) {
            closeListener.onDrawerClosed();
        }
    }

    private void applyState() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(opened ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The superclass runs first, then the children just added from layout are shown or hidden
        // to match the flag.
        applyState();
    }
}

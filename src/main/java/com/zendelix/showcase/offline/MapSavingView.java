/*
 * Keeps the selection as four coordinates in corners, as [left x, top y, right x, bottom y] in
 * view-local pixels; savingRect is refreshed from that array before drawing and after each change.
 * onSizeChanged sets the inset bounds in left/top/right/bottom, resets corners to them, and
 * onTouchEvent clamps every touch point into those bounds. A drag begins only when ACTION_DOWN
 * lands within 1.8 handle radii of a corner; each ACTION_MOVE then updates that corner and sends
 * the rectangle's window coordinates to the listener.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.geomobile.tourinfo.R;
import app.log.ViewHelpers;
import app.util.DimensionUtils;

/**
 * Overlay view that clears a rectangle which can be resized by dragging its
 * top-left and bottom-right handles.
 */
public class MapSavingView extends View
{
    /**
     * Index 0 and 2 hold x values, 1 and 3 hold y values; the two handles are drawn at (0,1) and
     * (2,3).
     */
    public int [] corners;
    public Rect savingRect;
    /**
     * Inset bounds: the padding plus handleRadius + handlePadding, so a handle drawn at any bound
     * fits inside the view. Touch points are clamped to these.
     */
    public int left, top, right, bottom;
    public Paint paint;
    /**
     * Handle circle radius in pixels; 1.8 times this value is the distance within which a touch
     * grabs a handle.
     */
    public int handleRadius;
    public int handlePadding;
    public PorterDuffXfermode clearXfermode;

    public enum Corner
    {
        TOP_LEFT,
        BOTTOM_RIGHT,
    }

    /**
     * Set on ACTION_DOWN near a handle and cleared by any action other than down or move, such as
     * up or cancel.
     */
    public Corner dragCorner;

    public OnSavingRectChangedListener listener;

    public interface OnSavingRectChangedListener
    {
        void onSavingRectChanged(Rect savingRect);
    }

    public MapSavingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    /**
     * Example: a touch at (10,10) on a savingRect of (0,0,100,100) is about 14.1 from the top-left
     * corner and 127.3 from the bottom-right, so it picks TOP_LEFT.
     */
    public final Corner findNearestCorner(int x, int y)
    {
        // Ties go to the top-left corner. Measured against savingRect, which onDraw, onSizeChanged
        // and each handled move copy from corners.
        final double distanceToTopLeft = Math.sqrt(Math.pow(x - savingRect.left, 2) + Math.pow(y - savingRect.top, 2));
        final double distanceToBottomRight = Math.sqrt(Math.pow(x - savingRect.right, 2) + Math.pow(y - savingRect.bottom, 2));

        if (distanceToTopLeft <= distanceToBottomRight) {
            return Corner.TOP_LEFT;
        } else {
            return Corner.BOTTOM_RIGHT;
        }
    }

    public final void init(Context context)
    {
        int borderRadius = DimensionUtils.dpToPx(context, 2.0f);
        handleRadius = DimensionUtils.dpToPx(context, 16.0f);
        handlePadding = DimensionUtils.dpToPx(context, 5.0f);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(borderRadius);

        // Drawing with CLEAR sets the covered pixels to zero, which removes the shadow inside
        // savingRect.
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        // setForceDarkAllowed exists only from API 29, so on older versions neither call runs and
        // the handles stay white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable force-dark and draw the handles in black when dark mode is on
            setForceDarkAllowed(false);

            if (ViewHelpers.isDarkMode(context)) {
                paint.setColor(Color.BLACK);
            }
        }

        initSavingRect();
    }

    /**
     * Called from init, where the bound fields still hold 0, so the array becomes [min, min, -min,
     * -min]; onSizeChanged replaces it once the view has a size.
     */
    public final void initSavingRect()
    {
        savingRect = new Rect();

        int min = handleRadius + handlePadding;

        corners = new int[] {
                left + min,
                top + min,
                right - min,
                bottom - min};
    }

    public final void notifyListener()
    {
        if (listener != null) {
            // The listener gets window coordinates from getAbsoluteSavingRect, not the view-local
            // savingRect.
            listener.onSavingRectChanged(getAbsoluteSavingRect());
        }
    }

    /**
     * Example: with handleRadius 48 px, a touch up to 86.4 px from either corner counts as near.
     */
    public final boolean isNearHandle(int x, int y)
    {
        final double distanceTopLeft = Math.sqrt(Math.pow(x - corners[0], 2) + Math.pow(y - corners[1], 2));
        final double distanceBottomRight = Math.sqrt(Math.pow(x - corners[2], 2) + Math.pow(y - corners[3], 2));

        return distanceTopLeft <= handleRadius * 1.8 || distanceBottomRight <= handleRadius * 1.8;
    }

    /**
     * Moves the view-local rectangle by the view's global visible origin. Example: a view at
     * (0,200) with savingRect (50,60,300,400) gives (50,260,300,600).
     */
    public Rect getAbsoluteSavingRect()
    {
        Rect parentRect = new Rect();
        getGlobalVisibleRect(parentRect);

        Rect savingRect = new Rect();
        savingRect.top = parentRect.top + this.savingRect.top;
        savingRect.left = parentRect.left + this.savingRect.left;
        savingRect.bottom = savingRect.top + this.savingRect.height();
        savingRect.right = savingRect.left + this.savingRect.width();

        return savingRect;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // corners may have changed since the last frame, so savingRect is copied from it before
        // use.
        savingRect.set(corners[0], corners[1], corners[2], corners[3]);

        // Shadow over the whole view
        canvas.drawColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.oa_save_map_shadow));

        // Clearing comes before the zero-size check, so an empty rectangle still leaves the shadow
        // drawn over the whole view.
        paint.setXfermode(clearXfermode);
        canvas.drawRect(savingRect, paint);
        // A zero width or height stops the draw here, and no handles are drawn.
        if (savingRect.width() == 0 || savingRect.height() == 0) {
            return;
        }

        // Without the transfer mode the handles are painted in the paint colour instead of being
        // cleared.
        paint.setXfermode(null);

        canvas.drawCircle(corners[0], corners[1], handleRadius, paint);
        canvas.drawCircle(corners[2], corners[3], handleRadius, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        int min = handleRadius + handlePadding;

        // Example: w=1080 with no padding, handleRadius 48 and handlePadding 15 give min 63, so
        // left is 63 and right is 1017.
        left = getPaddingLeft() + min;
        top = getPaddingTop() + min;
        right = w - getPaddingRight() - min;
        bottom = h - getPaddingBottom() - min;

        // Each size change resets the selection to the full inset bounds, which drops any earlier
        // drag.
        corners = new int[] {
                left,
                top,
                right,
                bottom};

        savingRect.set(corners[0], corners[1], corners[2], corners[3]);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Float touch positions are truncated to whole pixels.
        int x = (int) event.getX();
        int y = (int) event.getY();

        //constrain to view bounds
        x = Math.max(left, Math.min(x, right));
        y = Math.max(top, Math.min(y, bottom));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isNearHandle(x, y)) {
                    dragCorner = findNearestCorner(x, y);
                    break;
                }

                // Returning false on ACTION_DOWN declines the gesture, so the view gets no more
                // events from it.
                return false;
            case MotionEvent.ACTION_MOVE:
                int min = handleRadius + handlePadding;

                // If a move arrives with no corner chosen, the nearest corner is picked from the
                // current point.
                if (dragCorner == null) {
                    dragCorner = findNearestCorner(x, y);
                }

                if (dragCorner == Corner.TOP_LEFT) {
                    // Cannot move beyond or too close to the other corner on the same axis.
                    int distanceXToOtherCorner = Math.abs(corners[2] - x);
                    // Example: with corners[2]=500 and min=63, x=450 is only 50 away and leaves
                    // the left edge as it was, while x=400 is 100 away and moves it.
                    if (corners[2] > x && distanceXToOtherCorner > min) {
                        corners[0] = x;
                    }

                    int distanceYToOtherCorner = Math.abs(corners[3] - y);
                    if (corners[3] > y && distanceYToOtherCorner > min) {
                        corners[1] = y;
                    }

                    savingRect.set(corners[0], corners[1], corners[2], corners[3]);
                    // The listener is told on every move, even when neither coordinate passed its
                    // check.
                    notifyListener();
                    invalidate();
                    break;
                }

                if (dragCorner == Corner.BOTTOM_RIGHT) {
                    int distanceXToOtherCorner = Math.abs(corners[0] - x);
                    if (corners[0] < x && distanceXToOtherCorner > min) {
                        corners[2] = x;
                    }

                    int distanceYToOtherCorner = Math.abs(corners[1] - y);
                    if (corners[1] < y && distanceYToOtherCorner > min) {
                        corners[3] = y;
                    }

                    savingRect.set(corners[0], corners[1], corners[2], corners[3]);
                    notifyListener();
                    invalidate();
                }

                break;
            default:
                // Every action other than down and move ends the drag.
                dragCorner = null;
                break;
        }

        // Consumes each event of a gesture it has claimed.
        return true;
    }

    public void setOnSavingRectChangedListener(OnSavingRectChangedListener listener)
    {
        this.listener = listener;
    }
}

/*
 * Keeps the range as two tick indices and rebuilds its drawing helpers (a tick ruler, two thumbs
 * and the connecting line) when a look setter runs or the size changes, once the view has a width.
 * Thumbs are placed from the indices through the ruler's start and step. Dragging moves one thumb
 * freely within the other thumb's limit, and on release both become the indices the ruler reports
 * for their positions. The listener hears on release only when an index moved, and on every
 * setRangePinsByIndices call.
 */
package com.zendelix.framework.views.rangebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import rangebar.RangeChangeListener;
import rangebar.RangeThumb;
import rangebar.ThumbConnector;
import rangebar.TickRuler;

/**
 * A horizontal bar of ticks with two thumbs that snap to ticks; reports the tick indices of both
 * thumbs to its {@link RangeChangeListener} when they change.
 */
public class RangeBar extends View {

    private static final float DEFAULT_HEIGHT_DP = 48f;

    /**
     * Three ticks by default, so the initial range 0 to 2 spans the whole bar; rightIndex is set
     * from this value, which is assigned before it.
     */
    private int tickCount = 3;
    private float tickHeightDp = 8f;
    private float barWeightPx = 2f;
    private int barColor = 0xFFCCCCCC;
    private float connectingLineWeightPx = 4f;
    private int connectingLineColor = 0xFF33B5E5;
    private int thumbColorNormal = -1;
    private int thumbColorPressed = -1;
    /**
     * Kept in dp: setThumbRadius converts its pixel argument, e.g. 24 px at density 2 gives 12.
     */
    private float thumbRadiusDp = -1;
    private boolean ticksVisible = true;
    @Nullable private String leftThumbText;
    private int leftThumbTextColor;
    @Nullable private Bitmap rightThumbImage;

    private int leftIndex = 0;
    private int rightIndex = tickCount - 1;
    @Nullable private RangeChangeListener listener;

    @Nullable private TickRuler ruler;
    @Nullable private ThumbConnector connector;
    @Nullable private RangeThumb leftThumb;
    @Nullable private RangeThumb rightThumb;

    public RangeBar(Context context) { this(context, null); }

    public RangeBar(Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    public void setOnRangeBarChangeListener(@Nullable RangeChangeListener listener) { this.listener = listener; }
    /**
     * At least two ticks, so a range has two ends; setTickCount(1) gives two ticks. Both thumbs
     * move back to the first and last tick without telling the listener.
     */
    public void setTickCount(int count) {
        tickCount = Math.max(2, count);
        leftIndex = 0;
        rightIndex = tickCount - 1;
        rebuild();
    }
    /**
     * Each look setter stores its value and calls rebuild, which does nothing until the view has a
     * width; onSizeChanged then builds with the stored values.
     */
    public void setTickHeight(float dp) { tickHeightDp = dp; rebuild(); }
    public void setBarWeight(int px) { barWeightPx = px; rebuild(); }
    public void setBarColor(int color) { barColor = color; rebuild(); }
    public void setConnectingLineWeight(int px) { connectingLineWeightPx = px; rebuild(); }
    public void setConnectingLineColor(int color) { connectingLineColor = color; rebuild(); }
    public void setThumbColorNormal(int color) { thumbColorNormal = color; rebuild(); }
    public void setThumbColorPressed(int color) { thumbColorPressed = color; rebuild(); }
    /** Thumb radius in pixels. */
    public void setThumbRadius(int px) { thumbRadiusDp = px / getResources().getDisplayMetrics().density; rebuild(); }
    public void setLeftThumbText(@Nullable String text, int color) { leftThumbText = text; leftThumbTextColor = color; rebuild(); }
    public void setRightThumb(@Nullable Bitmap image) { rightThumbImage = image; rebuild(); }
    /**
     * Tick visibility only affects drawing, so a redraw is enough without a rebuild.
     */
    public void setTicksVisible(boolean visible) { ticksVisible = visible; invalidate(); }

    public int getLeftIndex() { return leftIndex; }
    public int getRightIndex() { return rightIndex; }

    /** Moves both thumbs to the given ticks (clamped, left not past right) and reports the range. */
    public void setRangePinsByIndices(int left, int right) {
        // With 5 ticks, (3, 1) gives left 3 and right 3, since right is lifted to left; (-2, 9)
        // gives 0 and 4.
        leftIndex = Math.max(0, Math.min(left, tickCount - 1));
        rightIndex = Math.max(leftIndex, Math.min(right, tickCount - 1));
        placeThumbs();
        invalidate();
        // The listener is called even when neither index changed.
        if (listener != null) listener.onRangeChanged(this, leftIndex, rightIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is 48 dp, e.g. 144 px at density 3; resolveSize lets an exact or
        // smaller parent spec override it.
        int height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuild();
    }

    private void rebuild() {
        // Before the first layout the width is 0 and there is no room to place the ruler in.
        if (getWidth() == 0) return;
        Context context = getContext();
        float y = getHeight() / 2f;
        float density = getResources().getDisplayMetrics().density;
        // Only the left thumb carries text and only the right one an image.
        leftThumb = new RangeThumb(context, y, thumbColorNormal, thumbColorPressed, thumbRadiusDp, null, leftThumbText, leftThumbTextColor);
        rightThumb = new RangeThumb(context, y, thumbColorNormal, thumbColorPressed, thumbRadiusDp, rightThumbImage, null, 0);
        // The ruler is inset on both sides by the larger of the thumb's touch and drawn radius, so
        // a thumb on an end tick stays inside the view; width 400 and margin 24 give a ruler
        // starting at 24 and 352 long.
        float margin = Math.max(leftThumb.touchRadius, leftThumb.radius);
        ruler = new TickRuler(context, margin, y, getWidth() - 2 * margin, tickCount, tickHeightDp, barWeightPx, barColor);
        // The line weight is divided by the density, so 4 px at density 2 is passed as 2.
        connector = new ThumbConnector(context, y, connectingLineWeightPx / density, connectingLineColor);
        placeThumbs();
        invalidate();
    }

    private void placeThumbs() {
        // Does nothing before the first rebuild.
        if (ruler == null || leftThumb == null || rightThumb == null) return;
        // A thumb sits at the start plus index times step; with start 24 and step 176, index 2
        // lands at 376.
        leftThumb.setX(ruler.getStartX() + leftIndex * ruler.stepSize);
        rightThumb.setX(ruler.getStartX() + rightIndex * ruler.stepSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until rebuild has run once with a width.
        if (ruler == null || connector == null || leftThumb == null || rightThumb == null) return;
        // With ticks hidden the bar is still drawn, as one line in the ruler's paint from its
        // start to its end.
        if (ticksVisible) ruler.draw(canvas);
        else canvas.drawLine(ruler.getStartX(), ruler.centerY, ruler.getEndX(), ruler.centerY, ruler.paint);
        // The connector is drawn first so both thumbs paint over its ends.
        connector.drawBetween(canvas, leftThumb, rightThumb);
        leftThumb.draw(canvas);
        rightThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means this view gets no further events of that
        // gesture.
        if (!isEnabled() || ruler == null || leftThumb == null || rightThumb == null) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The right thumb wins when both are touched, unless it sits on the last tick, so a collapsed range can be opened again.
                boolean bothTouched = leftThumb.isTouched(x, event.getY()) && rightIndex == tickCount - 1;
                if (rightThumb.isTouched(x, event.getY()) && !bothTouched) rightThumb.press();
                else if (leftThumb.isTouched(x, event.getY())) leftThumb.press();
                else return false;
                // Keeps a scrolling parent from taking over the drag once a thumb is pressed.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The down case presses at most one thumb, so at most one moves.
                RangeThumb moving = leftThumb.isPressed() ? leftThumb : rightThumb.isPressed() ? rightThumb : null;
                if (moving == null) return false;
                // Each thumb is clamped between the ruler's end and the other thumb, so the thumbs
                // can meet but never cross; the position stays free here and only snaps on
                // release.
                float min = moving == leftThumb ? ruler.getStartX() : leftThumb.getX();
                float max = moving == leftThumb ? rightThumb.getX() : ruler.getEndX();
                moving.setX(Math.max(min, Math.min(max, x)));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel with no pressed thumb belongs to no drag of this view.
                if (!leftThumb.isPressed() && !rightThumb.isPressed()) return false;
                leftThumb.release();
                rightThumb.release();
                // Positions become indices through the ruler, then placeThumbs moves both thumbs
                // onto their ticks.
                int newLeft = ruler.indexOf(leftThumb);
                int newRight = ruler.indexOf(rightThumb);
                boolean changed = newLeft != leftIndex || newRight != rightIndex;
                leftIndex = newLeft;
                rightIndex = newRight;
                placeThumbs();
                invalidate();
                // Unlike setRangePinsByIndices, a drag that ends on the same ticks reports
                // nothing.
                if (changed && listener != null) listener.onRangeChanged(this, leftIndex, rightIndex);
                return true;
            default:
                return false;
        }
    }
}

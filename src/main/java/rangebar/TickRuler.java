/*
 * Draws a horizontal ruler with evenly spaced vertical ticks and maps thumb positions onto tick
 * indices and back. tickCount ticks split the length into tickCount - 1 equal steps. indexOf
 * rounds a thumb's x to the nearest step, and positionOf turns that index back into a snapped x.
 */
package rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.DimensionUtils;

public class TickRuler {

    public final Paint paint;
    public final float startX;
    public final float endX;
    public final float centerY;

    public final float topY;
    public final float bottomY;

    public int stepCount;
    public float stepSize;

    public TickRuler(Context context,
                     float startX,
                     float centerY,
                     float length,
                     int tickCount,
                     float tickHeightDp,
                     float thickness,
                     int lineColor) {
        this.startX = startX;
        this.endX = startX + length;
        this.centerY = centerY;

        this.stepCount = tickCount - 1;
        // Example: length 300 with tickCount 4 gives stepCount 3 and stepSize 100.
        this.stepSize = length / stepCount;

        final float halfTickHeight = DimensionUtils.dpToPx(context, tickHeightDp) / 2.0f;
        this.topY = centerY - halfTickHeight;
        this.bottomY = centerY + halfTickHeight;

        paint = new Paint();
        paint.setColor(lineColor);
        // thickness is used directly in pixels, unlike the tick height, which is converted from
        // dp.
        paint.setStrokeWidth(thickness);
        paint.setAntiAlias(true);
    }

    public void draw(Canvas canvas) {
        canvas.drawLine(startX, centerY, endX, centerY, paint);
        drawTicks(canvas);
    }

    public final void drawTicks(Canvas canvas) {
        // The loop draws ticks from startX up to startX + (stepCount - 1) * stepSize; the final
        // tick is drawn separately at endX, so it lands at the end of the line.
        for (int i = 0; i < stepCount; i++) {
            final float currentStepX = startX + i * stepSize;
            canvas.drawLine(currentStepX, topY, currentStepX, bottomY, paint);
        }

        canvas.drawLine(endX, topY, endX, bottomY, paint);
    }

    public float positionOf(RangeThumb thumb) {
        int index = indexOf(thumb);
        return startX + index * stepSize;
    }

    public float getStartX() {
        return startX;
    }

    public int indexOf(RangeThumb thumb) {
        // Adding half a step before the int cast rounds to the nearest tick: with stepSize 100, x
        // = startX + 149 gives 1 and x = startX + 151 gives 2.
        return (int) ((thumb.getX() - startX + stepSize / 2.0f) / stepSize);
    }

    public float getEndX() {
        return endX;
    }
}

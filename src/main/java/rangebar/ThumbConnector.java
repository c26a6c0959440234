/*
 * Draws the horizontal line between two range-bar thumbs at a fixed y, with a thickness given in
 * dp and converted to pixels once.
 */
package rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.DimensionUtils;

public class ThumbConnector {

    public final Paint paint;
    public final float y;

    public ThumbConnector(Context context, float y, float lineThicknessDp, int lineColor) {
        final float lineThickness = DimensionUtils.dpToPx(context, lineThicknessDp);

        this.paint = new Paint();
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineThickness);
        paint.setAntiAlias(true);

        this.y = y;
    }

    public void drawBetween(Canvas canvas, RangeThumb t1, RangeThumb t2) {
        // Only the thumbs' x values are used; the line stays at this connector's y, whatever y the
        // thumbs have.
        canvas.drawLine(t1.getX(), y, t2.getX(), y, paint);
    }
}

/*
 * Draws one draggable range-bar thumb as a filled circle, switching between a normal and a pressed
 * paint, and overlays either a scaled icon or a centred text label. The position is kept as x and
 * y in pixels. Touch tests use a separate touch radius of at least 24 dp, which can be larger than
 * the drawn radius. Both radii are given in dp and converted once in the constructor.
 */
package rangebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.util.DimensionUtils;

public class RangeThumb {

    public final float y;
    public float x;

    public final float radius;
    public final float touchRadius;

    public final float baseRadius;
    public final float currentRadius;
    public final Bitmap icon;
    public final Paint fillPaint;
    public final Paint pressedPaint;
    public final String label;
    public boolean pressed = false;

    public Rect textBounds;
    public Paint labelPaint;

    public RangeThumb(Context context,
                      float y,
                      int thumbColorNormal,
                      int thumbColorPressed,
                      float thumbRadius,
                      Bitmap thumbImage,
                      String thumbLabel,
                      int thumbLabelColor) {

        // -1 selects the 14 dp default; any other value is taken as dp, so 10 becomes dpToPx(10).
        radius = DimensionUtils.dpToPx(context, thumbRadius == -1 ? 14 : thumbRadius);

        fillPaint = new Paint();
        // A color of -1 selects the fallback color, and the same rule applies to the pressed
        // paint.
        fillPaint.setColor(thumbColorNormal == -1 ? 0xFF33B5E5 : thumbColorNormal);
        fillPaint.setAntiAlias(true);
        pressedPaint = new Paint();
        pressedPaint.setColor(thumbColorPressed == -1 ? 0xFF33B5E5 : thumbColorPressed);
        pressedPaint.setAntiAlias(true);

        baseRadius = radius;
        currentRadius = baseRadius;
        // The touch radius is at least 24 dp whatever the drawn radius: thumbRadius -1 or 10 both
        // give 24 dp, and 30.7 gives 30 dp after the int cast.
        touchRadius = DimensionUtils.dpToPx(context, (int) Math.max(24, thumbRadius));

        // The thumb starts one radius in from the left edge, so its circle begins at x = 0.
        x = currentRadius;
        this.y = y;
        this.icon = thumbImage;
        this.label = thumbLabel;
        if (label != null) {
            this.labelPaint = new Paint();
            labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // The label color falls back when it is 0 rather than -1, unlike the thumb colors.
            labelPaint.setColor(thumbLabelColor == 0 ? 0xFF33B5E5 : thumbLabelColor);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setAntiAlias(true);
        }
    }

    /**
     * Raises the size one unit at a time and stops at the first size whose text width reaches
     * maxPixelWidth, leaving that size set on the paint. Example: with a limit of 10, if the text
     * is 9 px wide at size 11 and 10 px at size 12, it returns 12.
     */
    public final int fitTextSize(Paint paint, String text, float maxPixelWidth) {
        int size = 0;
        do {
            size++;
            paint.setTextSize(size);
        } while (paint.measureText(text) < maxPixelWidth);

        return size;
    }

    public void draw(Canvas canvas) {
        if (pressed) {
            canvas.drawCircle(x, y, radius, pressedPaint);
        } else {
            canvas.drawCircle(x, y, radius, fillPaint);
        }

        if (icon != null) {
            // The icon is rescaled on every draw to a square 1.5 times the radius, then drawn with
            // its centre at (x, y).
            Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, (int) (radius * 1.5), (int) (radius * 1.5), false);
            canvas.drawBitmap(scaledIcon, x - scaledIcon.getWidth() / 2, y - scaledIcon.getHeight() / 2, null);
        } else if (label != null) {
            if (textBounds == null) {
                fitTextSize(labelPaint, label, radius);
                // Stepping back one unit from the first size that reaches the radius keeps the
                // text narrower than the radius; for example, 12 becomes 11.
                labelPaint.setTextSize(labelPaint.getTextSize() - 1f);
                // The bounds are measured once and cached; later draws reuse them because label
                // and radius are final.
                labelPaint.getTextBounds(label, 0, label.length(), textBounds = new Rect());
            }

            // Half the measured text height is added to the baseline so the text sits roughly
            // centred vertically on the thumb.
            canvas.drawText(label, x, y + textBounds.height() / 2, labelPaint);
        }
    }

    public float getBaseRadius() {
        return baseRadius;
    }

    public float getX() {
        return x;
    }

    public boolean isTouched(float touchX, float touchY) {
        final float rad = touchRadius;
        // The hit area is a square of side twice the touch radius around the centre, not a circle.
        return Math.abs(touchX - x) <= rad && Math.abs(touchY - y) <= rad;
    }

    public boolean isPressed() {
        return this.pressed;
    }

    public void press() {
        this.pressed = true;
    }

    public void release() {
        this.pressed = false;
    }

    public void setX(float x) {
        this.x = x;
    }
}

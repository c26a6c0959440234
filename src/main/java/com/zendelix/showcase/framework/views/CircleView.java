/*
 * Draws a stroked arc, a full ring by default, centred in the view; its color, stroke width, dash
 * pattern, start angle and sweep are set from outside. Setters only change the paint or fields, so
 * changes show on the next draw.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

  public Paint paint;
  public RectF bounds;
  public float startAngle;
  public float sweepAngle;

  public CircleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public final void init(Context context) {
    paint = new Paint();
    bounds = new RectF();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    startAngle = 0f;
    // The default of 0 to 360 degrees draws a complete ring, but the radius must still be set
    // because the bounds start empty.
    sweepAngle = 360f;
  }

  @Override
  public void onDraw(Canvas canvas) {
    canvas.translate(getWidth() / 2f, getHeight() / 2f);
    // Angles are in degrees, with 0 at three o'clock and positive values running clockwise, as
    // Canvas.drawArc defines them.
    canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
  }

  public void setArgbColor(int alpha, int red, int green, int blue) {
    paint.setARGB(alpha, red, green, blue);
  }

  public void setCircleEnd(float angle) {
    sweepAngle = angle;
  }

  public void setCircleRadius(float radius) {
    // Bounds are centred on 0,0; onDraw moves the canvas to the view centre.
    bounds.set(-radius, -radius, radius, radius);
  }

  public void setCircleStart(float angle) {
    startAngle = angle;
  }

  public void setDash(DashPathEffect dash) {
    paint.setPathEffect(dash);
  }

  public void setStrokeWidth(float pixel) {
    paint.setStrokeWidth(pixel);
  }
}

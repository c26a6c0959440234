/*
 * Draws a white stroked frame over its LinearLayout content: four straight edges and four
 * quarter-circle corners. The top edge has a gap centered on the view, and the bottom edge has a
 * wider one. onMeasure computes the geometry in pixels and stores it in public fields, and onDraw
 * reads them, so drawing uses whatever the last measure pass produced.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.util.DimensionUtils;

/**
 * Banner view that draws a rounded frame with gaps in the middle of the top and bottom edges.
 */
public class ProBannerView extends LinearLayout {

    /**
     * Filled in by onMeasure and read by onDraw; all of them stay 0 until the first measure.
     */
    public int measuredWidth;
    public int measuredHeight;
    public int padding;
    public Paint paint;
    public int margin;
    public int innerWidth;
    public int innerHeight;
    public int centerX;

    public ProBannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initPaint(context);
    }

    public final void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // The stroke width is toPixels(2), and the white color and STROKE style mean only outlines
        // are painted.
        paint.setStrokeWidth(DimensionUtils.toPixels(getContext(), 2));
        paint.setStyle(Paint.Style.STROKE);

        // ViewGroups skip onDraw by default; without this call the frame would never be drawn.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // The top gap spans toPixelSize(50) on each side of centerX and the bottom gap
        // toPixelSize(80), so the bottom opening is wider. Each arc sweeps 90 degrees from 180,
        // 270, 0 or 90 to form one corner.
        super.onDraw(canvas);

        // top left
        canvas.drawLine(margin + padding, margin, centerX - DimensionUtils.toPixelSize(getContext(), 50), margin, paint);
        // top right
        canvas.drawLine(centerX + DimensionUtils.toPixelSize(getContext(), 50), margin, innerWidth + margin - padding, margin, paint);

        // bottom left
        canvas.drawLine(margin + padding, margin + innerHeight, centerX - DimensionUtils.toPixelSize(getContext(), 80), margin + innerHeight, paint);
        // bottom right
        canvas.drawLine(centerX + DimensionUtils.toPixelSize(getContext(), 80), margin + innerHeight, innerWidth + margin - padding, margin + innerHeight, paint);

        // left side
        canvas.drawLine(margin, margin + padding, margin, margin + innerHeight - padding, paint);
        // right side
        canvas.drawLine(innerWidth + margin, margin + padding, innerWidth + margin, margin + innerHeight - padding, paint);

        // bottom left curve
        canvas.drawArc(new RectF(margin, margin + innerHeight - (DimensionUtils.toPixelSize(getContext(), 0.6f) * padding),
                margin + (DimensionUtils.toPixelSize(getContext(), 0.6f) * padding), margin + innerHeight), 90, 90, false, paint);
        // bottom right curve
        canvas.drawArc(new RectF(margin + innerWidth - (DimensionUtils.toPixelSize(getContext(), 0.6f) * padding),
                margin + innerHeight - (DimensionUtils.toPixelSize(getContext(), 0.6f) * padding), innerWidth + margin, innerHeight + margin), 0, 90, false, paint);
        // top left curve
        canvas.drawArc(new RectF(margin, margin, margin + (DimensionUtils.toPixelSize(getContext(), 0.6f) * padding),
                margin + (DimensionUtils.toPixelSize(getContext(), 0.6f) * padding)), 180, 90, false, paint);
        // top right curve
        canvas.drawArc(new RectF(margin + innerWidth - (DimensionUtils.toPixelSize(getContext(), 0.6f) * padding),
                margin, innerWidth + margin, margin + (DimensionUtils.toPixelSize(getContext(), 0.6f) * padding)), 270, 90, false, paint);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        // For example, if padding converts to 40px and margin to 20px on a 300px-wide view, then
        // innerWidth is 260, the left edge sits at x=20 and the right edge at x=280, leaving equal
        // space on both sides.
        padding = DimensionUtils.toPixelSize(getContext(), 20);
        margin = DimensionUtils.toPixelSize(getContext(), 10);
        innerWidth = measuredWidth - padding;
        innerHeight = measuredHeight - padding;
        // The center is taken from the full measured width, so both gaps are centered on the view
        // rather than on the frame's inner width.
        centerX = measuredWidth / 2;
    }
}

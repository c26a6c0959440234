/*
 * Replaces a run of text with a rounded box that holds the text at a scaled size, with an optional
 * filled dot on the left and an optional outline. getSize must run before draw. It computes the
 * dot size and text offset and fills textBounds with the scaled text's bounds, and draw reads
 * those fields to place the box, dot and text. draw changes the caller's Paint while drawing, then
 * restores its text size, alignment and color at the end. A value of -1 for dotColor or
 * strokeColor turns the dot or the outline off.
 */
package app.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

/**
 * A text span that draws text in a rounded box. The box color and stroke is configurable, along with
 * size by a factor, vertical and horizontal padding, corner radius and an optional dot.
 */
class RoundedLabelSpan(
    textColor: Int,
    strokeTextColor: Int,
    sizeFactor: Float,
    horizontalPadding: Float,
    verticalPadding: Float,
    cornerRadius: Float,
    dotColor: Int,
    strokeColor: Int,
    strokeWidth: Float
) : ReplacementSpan() {

    private var textColor: Int = 0
    private var strokeTextColor: Int = 0
    private var sizeFactor: Float = 0.0f

    /**
     * configure replaces this with a fresh Rect and getSize fills it; draw returns without drawing
     * if it is null.
     */
    private var textBounds: Rect? = null

    private var horizontalPadding: Float = 0.0f
    private var verticalPadding: Float = 0.0f
    private var cornerRadius: Float = 0.0f

    private var dotColor: Int = -1
    /**
     * Both values are derived in getSize from the label text size rather than passed in.
     */
    private var dotSize: Float = 0.0f
    private var textOffset: Float = 0.0f

    private var strokeColor: Int = -1
    private var strokeWidth: Float = -1.0f

    init {
        configure(
            textColor, strokeTextColor, sizeFactor, horizontalPadding, verticalPadding,
            cornerRadius, dotColor, strokeColor, strokeWidth
        )
    }

    /**
     * Fields are only stored here; the dot size and text offset are recomputed on the next
     * getSize.
     */
    fun configure(
        textColor: Int,
        strokeTextColor: Int,
        sizeFactor: Float,
        horizontalPadding: Float,
        verticalPadding: Float,
        cornerRadius: Float,
        dotColor: Int,
        strokeColor: Int,
        strokeWidth: Float
    ) {
        this.textColor = textColor
        this.strokeTextColor = strokeTextColor
        this.sizeFactor = sizeFactor
        this.textBounds = Rect()
        this.horizontalPadding = horizontalPadding
        this.verticalPadding = verticalPadding
        this.cornerRadius = cornerRadius
        this.dotColor = dotColor
        this.strokeColor = strokeColor
        this.strokeWidth = strokeWidth
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int,
        bottom: Int, paint: Paint
    ) {
        // As we change the text size further below, memorize the existing size for reuse later
        val textSize = paint.textSize
        val textSizeForLabel = paint.textSize * this.sizeFactor

        // Memorize all other paint settings that might be modified
        val textAlign = paint.textAlign
        val textColor = paint.color

        paint.color = this.textColor

        // Rounded vertical center position
        val verticalCenter = top + ((bottom - top) / 2.0f).roundToInt()

        val textBounds = this.textBounds ?: return

        // The box spans labelHeight plus twice the vertical padding, which equals the raw text
        // size plus one padding. With text size 40 and padding 4, it runs from 22 above to 22
        // below the row center.
        val labelHeight = paint.textSize - this.verticalPadding

        // Draw the label background
        val labelBackgroundRect = RectF(
            x,
            verticalCenter - labelHeight / 2 - this.verticalPadding,
            x + textBounds.width() + 2 * this.horizontalPadding + this.textOffset,
            verticalCenter + labelHeight / 2 + this.verticalPadding,
        )
        canvas.drawRoundRect(
            labelBackgroundRect, this.cornerRadius, this.cornerRadius, paint
        )

        // The outline is drawn over the filled box, then the color and fill style are put back so
        // the dot and text are drawn filled.
        if (strokeColor != -1) {
            if (strokeWidth != -1.0f) {
                paint.strokeWidth = strokeWidth
            }
            paint.style = Paint.Style.STROKE
            paint.color = strokeColor
            canvas.drawRoundRect(labelBackgroundRect, this.cornerRadius, this.cornerRadius, paint)

            paint.color = this.textColor
            paint.style = Paint.Style.FILL
        }

        if (this.dotColor != -1) {
            paint.color = this.dotColor
            // The dot sits one vertical padding in from the box's left edge. Its bottom rests on
            // the same baseline that is used for the text below.
            val dotCenterX = x + this.verticalPadding + this.dotSize / 2
            val dotCenterY = verticalCenter +
                    textSizeForLabel / 2 -
                    this.verticalPadding / 2 -
                    this.dotSize / 2
            canvas.drawCircle(
                dotCenterX, dotCenterY, this.dotSize / 2, paint
            )
        }

        paint.textSize = textSizeForLabel
        paint.textAlign = Paint.Align.CENTER
        paint.color = this.strokeTextColor

        // With center alignment, the x passed here is the middle of the text area, which starts
        // after the horizontal padding and the dot's text offset.
        canvas.drawText(
            text.subSequence(start, end).toString(),
            x +
                    textBounds.width() / 2f +
                    this.horizontalPadding +
                    this.textOffset,
            verticalCenter +
                    textSizeForLabel / 2 -
                    this.verticalPadding / 2,
            paint
        )

        // Reset Paint to its previous state
        paint.textSize = textSize
        paint.textAlign = textAlign
        paint.color = textColor
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Save the actual text size for reuse after we've modified it just momentarily for the bounds text
        val rawTextSize = paint.textSize

        val textSizeForLabel = paint.textSize * this.sizeFactor
        // Example: text size 40 and size factor 0.5 give a label size of 20, a dot of 12 and an
        // offset of 18. Text bounds 50 wide with padding 8 then give a width of 84. Without a dot,
        // both the dot size and the offset are 0.
        this.dotSize = if (this.dotColor != -1) textSizeForLabel * 0.6f else 0.0f
        this.textOffset = (this.dotSize * 1.5).toFloat()

        // Calculate the label width based on the text width plus padding
        paint.textSize = textSizeForLabel
        paint.getTextBounds(text.toString(), start, end, this.textBounds)
        // The text size is restored immediately, so measuring leaves the Paint unchanged.
        paint.textSize = rawTextSize

        val textBounds = this.textBounds
        return if (textBounds != null) {
            (textBounds.width() +
                    2 * this.horizontalPadding +
                    textOffset).roundToInt()
        } else {
            0
        }
    }

    companion object Factory
}

/*
 * Maps every high and low onto one shared vertical scale. It then draws the highs as one line in
 * HIGH_COLOR and the lows as one in LOW_COLOR, each point a dot labelled just above it. Columns
 * without a value are skipped.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import app.format2.FormatterFactory
import app.util.DimensionUtils

/** The highest and lowest temperature of each column as two lines, each point with its value in the app's temperature unit. */
class TemperatureWeatherGraph(context: Context, attrs: AttributeSet?) : WeatherColumnGraph(context, attrs) {
    private val temperatureFormatter = FormatterFactory.create(context).createTemperatureFormatter()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = DimensionUtils.dpToPxFloat(context, 2f) }

    override fun drawValues(canvas: Canvas) {
        val highs = columns.map { it.temperature?.high }
        val lows = columns.map { it.temperature?.low }
        val all = (highs + lows).filterNotNull()
        if (all.isEmpty()) return
        val max = all.max()
        // At least 1, so when every value is equal the division still works and all points sit on
        // a flat line at chartTop.
        val range = (max - all.min()).coerceAtLeast(1)
        val chartTop = top + textPaint.textSize
        // The highest value maps to chartTop and the lowest to one text size above bottom: with
        // max 20 and min 10, 15 lands halfway between.
        fun y(value: Int) = chartTop + (max - value).toFloat() / range * (bottom - textPaint.textSize - chartTop)
        for ((values, color) in listOf(highs to HIGH_COLOR, lows to LOW_COLOR)) {
            linePaint.color = color
            values.forEachIndexed { index, value ->
                value ?: return@forEachIndexed
                // A segment joins each point to the next column's value; a missing value on either
                // side leaves a gap in the line.
                values.getOrNull(index + 1)?.let { next -> canvas.drawLine(centerX(index), y(value), centerX(index + 1), y(next), linePaint) }
                canvas.drawCircle(centerX(index), y(value), linePaint.strokeWidth * 1.5f, linePaint)
                canvas.drawText(temperatureFormatter.withIntValue(value).formatLabel(), centerX(index), y(value) - textPaint.textSize / 2, textPaint)
            }
        }
    }

    private companion object {
        const val HIGH_COLOR = 0xFFE53935.toInt()
        const val LOW_COLOR = 0xFF1E88E5.toInt()
    }
}

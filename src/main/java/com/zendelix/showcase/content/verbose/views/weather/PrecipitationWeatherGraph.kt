/*
 * Draws in the band between the base class's top and bottom. Each column with precipitation gets a
 * rain bar rising from the bottom with snow stacked on it, its probability above the band and its
 * amount just under that.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import app.format2.FormatterFactory

/** The precipitation of each column as a bar (rain below snow), with its amount (in the app's rainfall unit) and probability. */
class PrecipitationWeatherGraph(context: Context, attrs: AttributeSet?) : WeatherColumnGraph(context, attrs) {
    private val units = FormatterFactory.create(context).createMeasurementFormatter()
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun drawValues(canvas: Canvas) {
        // The base calls drawValues only when columns exist, so maxOf never sees an empty list; a
        // column without precipitation counts as 0.
        val max = columns.maxOf { it.precipitation?.total ?: 0.0 }
        val barWidth = width.toFloat() / columns.size / 3
        val chartTop = top + textPaint.textSize
        columns.forEachIndexed { index, forecast ->
            val precipitation = forecast.precipitation ?: return@forEachIndexed
            val x = centerX(index)
            // With no precipitation anywhere, no bars are drawn, which also avoids dividing by a
            // zero maximum; the texts still show.
            if (max > 0) {
                // Pixels per unit, shared by all bars: an 80 px band and a largest total of 4.0
                // give 20 px, so 1.5 of rain makes a 30 px bar.
                val scale = (bottom - chartTop) / max.toFloat()
                val rainTop = bottom - precipitation.rain.toFloat() * scale
                barPaint.color = RAIN_COLOR
                canvas.drawRect(x - barWidth / 2, rainTop, x + barWidth / 2, bottom, barPaint)
                barPaint.color = SNOW_COLOR
                canvas.drawRect(x - barWidth / 2, rainTop - precipitation.snow.toFloat() * scale, x + barWidth / 2, rainTop, barPaint)
            }
            canvas.drawText("${precipitation.probability}%", x, top, textPaint)
            canvas.drawText(String.format("%.1f", units.rainfallValue(precipitation.total)), x, chartTop, textPaint)
        }
    }

    private companion object {
        const val RAIN_COLOR = 0xFF42A5F5.toInt()
        const val SNOW_COLOR = 0xFFB0BEC5.toInt()
    }
}

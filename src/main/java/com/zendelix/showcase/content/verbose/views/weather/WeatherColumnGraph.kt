/*
 * Both setData overloads reduce their source to label and forecast pairs and drop entries without
 * a forecast. show() then stores labels and columns side by side, so one index names the same
 * column in both. onDraw writes the labels along the bottom edge and calls drawValues() only when
 * there are columns.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util.DimensionUtils
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.WeatherForecast

/** One column per day of a forecast, or per period of a day, labelled below; subclasses draw the values. */
abstract class WeatherColumnGraph(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    protected var columns: List<Forecast> = emptyList()
    private var labels: List<String?> = emptyList()
    protected val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = DimensionUtils.dpToPxFloat(context, 12f)
        textAlign = Paint.Align.CENTER
    }
    /**
     * The value band leaves 1.5 text sizes free at the top and at the bottom for text.
     */
    protected val top get() = textPaint.textSize * 1.5f
    protected val bottom get() = height - textPaint.textSize * 1.5f

    fun setData(forecast: WeatherForecast) = show(forecast.days.orEmpty().mapNotNull { day -> day.forecast?.let { day.weekdayShort to it } })

    fun setData(day: Day) = show(day.periods.orEmpty().mapNotNull { period -> period.forecast?.let { period.title to it } })

    private fun show(data: List<Pair<String?, Forecast>>) {
        labels = data.map { it.first }
        columns = data.map { it.second }
        invalidate()
    }

    /**
     * Centre of a column: with a width of 700 px and 7 columns each is 100 px wide, so column 0
     * centres at 50. The floor of 1 avoids dividing by zero.
     */
    protected fun centerX(index: Int) = width.toFloat() / columns.size.coerceAtLeast(1) * (index + 0.5f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), DimensionUtils.dpToPx(context, 120))

    override fun onDraw(canvas: Canvas) {
        labels.forEachIndexed { index, label -> label?.let { canvas.drawText(it, centerX(index), height - textPaint.descent(), textPaint) } }
        if (columns.isNotEmpty()) drawValues(canvas)
    }

    protected abstract fun drawValues(canvas: Canvas)
}

/*
 * Draws a bar chart of sunshine hours, either one bar per forecast day or one bar per period of a
 * single day. Each setData stores the data and its largest hour value, switches the mode and
 * requests a layout. onMeasure then derives the vertical scale (hourScale, labelCount), the
 * height, the column width and the first column position. draw uses those values to paint the hour
 * labels, grid lines, column separators, the x-axis labels and a bar per column through
 * drawSunBar. The geometry fields start as NaN and are filled in by onMeasure, so measuring must
 * happen before drawing, and the whole chart is mirrored when the is_right_to_left resource is
 * true.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.format2.FormatterFactory
import app.format2.TextFormatter
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.WeatherForecast
import de.geomobile.tourinfo.R
import app.util.DimensionUtils
import app.util.DisplayMetricsHolder
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class SunshineWeatherGraph (context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    @Suppress("MemberVisibilityCanBePrivate")
    val textPaint: Paint

    @Suppress("MemberVisibilityCanBePrivate")
    val gridPaint: Paint

    @Suppress("MemberVisibilityCanBePrivate")
    val barPaint: Paint
    private val textBounds = Rect()
    private val timeConverter: TextFormatter
    var hourlyMode = false
    var labelCount = 0
    /**
     * Largest sun-hour value in the current data; onMeasure raises it to at least 3, and
     * computeLabelStep can add padding to it.
     */
    var maxSunHours = 0.0
    var hoursRange = 0.0
    /**
     * Hours represented by one grid row; bar heights and y labels are scaled by it.
     */
    var hourScale = 1
    var forecast: WeatherForecast? = null
    var currentDay: Day? = null
    var graphWidth = Float.NaN
    var columnWidth = Float.NaN
    var rowHeight = Float.NaN
    var axisX = Float.NaN
    var labelHeight = Float.NaN
    var topOffset = Float.NaN
    var labelOffset = Float.NaN
    var startX = Float.NaN
    /**
     * Read once from resources; it flips the x direction of columns, bars and labels.
     */
    var rightToLeft = resources.getBoolean(R.bool.is_right_to_left)
    
    init {
        setBackgroundResource(R.color.oa_white)
        val textSize = DimensionUtils.dpToPxFloat(context, 13F)
        textPaint = Paint().apply {
            color = Color.GRAY
            this.textSize = textSize
            isAntiAlias = true
            textAlign = Paint.Align.RIGHT
        }
        gridPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.oa_gray_e7)
            isAntiAlias = true
            strokeWidth = DimensionUtils.dpToPxInt(context, 0.5F).toFloat()
            style = Paint.Style.STROKE
            isDither = true
        }
        barPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_sunshine_hours)
            isAntiAlias = true
            strokeWidth = DimensionUtils.dpToPxInt(context, 1.5F).toFloat()
            style = Paint.Style.FILL_AND_STROKE
        }
        // These dp sizes fix the y-label column, the top margin and the row height.
        axisX = DimensionUtils.dpToPxFloat(context, 35F)
        labelOffset = DimensionUtils.dpToPxFloat(context, 20F)
        topOffset = DimensionUtils.dpToPxFloat(context, 10F)
        textPaint.getTextBounds("T", 0, 1, textBounds)
        labelHeight = textBounds.height().toFloat()
        rowHeight = DimensionUtils.dpToPxFloat(context, 25F)
        timeConverter = FormatterFactory.create(context).createTextFormatter()
    }

    // Groups the hours so that the axis shows at most seven labels
    fun computeLabelStep() {
        // Keeps at most seven labelled rows. For example, hoursRange 11 gives hourScale =
        // ceil(11/7) = 2 and labelCount = ceil(11/2) = 6, and maxSunHours grows by 6*2-11 = 1.
        if (hoursRange > 7) {
            hourScale = ceil(hoursRange / 7).toInt()
            labelCount = ceil(hoursRange / hourScale).toInt()
            maxSunHours += (labelCount * hourScale - hoursRange)
        } else {
            hourScale = 1
            // Here each row is one hour. onMeasure passes hoursRange of at least 4, so this yields
            // 4 to 7 rows.
            labelCount = min(hoursRange, 7.0).toInt()
        }
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        var labelXPos: Float
        var textWidth = 0
        var actualLabel: String?
        var label: String?
        val rightBorderX = if (rightToLeft) axisX else (DisplayMetricsHolder.getInstance(context).screenWidth() - axisX)
        var lowestPoint = 0F

        // Measures every y label to find the widest one. Row 0 holds the unit text, and row i
        // holds hourScale*(labelCount-i+1), e.g. 4,3,2,1 for labelCount 4 and hourScale 1.
        for (i in 0..labelCount) {
            label = if (i == 0) {
                resources.getString(R.string.shortHour)
            } else {
                "${hourScale * (labelCount - i + 1)}"
            }
            textPaint.getTextBounds(label, 0, label.length, textBounds)

            if (textBounds.width() > textWidth) {
                textWidth = textBounds.width()
            }
        }
        // Labels are drawn for rows 0..labelCount and grid lines for rows 1..labelCount+1. The
        // last line is the zero baseline, and lowestPoint ends at rowHeight*labelCount.
        for (i in 0..labelCount + 1) {
            if (i <= labelCount) {
                labelXPos = if( rightToLeft ) {
                    (DisplayMetricsHolder.getInstance(context).screenWidth() - labelOffset + DimensionUtils.dpToPxInt(context, 6F))
                } else {
                    (labelOffset - DimensionUtils.dpToPxInt(context, 6F))
                }
                actualLabel = "${hourScale * (labelCount - i + 1)}"

                if (i == 0) {
                    actualLabel = resources.getString(R.string.shortHour)
                    textPaint.isFakeBoldText = true
                } else {
                    textPaint.isFakeBoldText = false
                }
                textPaint.getTextBounds(actualLabel, 0, actualLabel.length, textBounds)
                // Text is right-aligned, so in right-to-left mode the x position moves right by
                // the widest label width to keep the labels inside the screen.
                canvas?.drawText(actualLabel, labelXPos + if( rightToLeft ) { textWidth } else { 0 }, topOffset + (rowHeight * i) + textBounds.height() / 2f, textPaint.apply { textAlign = Paint.Align.RIGHT })
            }
            if (i != 0) {
                canvas?.drawLine(startX, topOffset + (rowHeight * i), rightBorderX, topOffset + (rowHeight * i), gridPaint)
                lowestPoint = Math.max(lowestPoint, (rowHeight * (i - 1)))
            }
        }
        // Baseline of the x-axis labels: one text height plus 6dp below the bottom grid line.
        val yPos = topOffset + lowestPoint + textBounds.height() + DimensionUtils.dpToPxInt(context, 6F) + rowHeight

        textPaint.textAlign = Paint.Align.CENTER
        if (!hourlyMode) {
            forecast?.days?.let {
                if (rightToLeft) {
                    it.reversed()
                }
                for ((i, day) in it.withIndex()) {
                    // Left edge of column i, or its right edge in right-to-left mode, where
                    // columns run leftwards from startX.
                    val xpos = if (rightToLeft) { startX - columnWidth * i } else { startX + columnWidth * i }
                    canvas?.drawLine(xpos, topOffset + rowHeight, xpos, topOffset + lowestPoint + rowHeight, gridPaint)
                    canvas?.drawText(day.weekdayShort, if( rightToLeft ) { xpos - columnWidth / 2f } else { xpos + columnWidth / 2f }, yPos, textPaint)
                    // Every day must carry a forecast, otherwise the non-null assertion throws.
                    drawSunBar(day.forecast!!.main.hoursOfSun, canvas, i, lowestPoint)
                }
            } ?: return
        } else {
            currentDay?.periods?.let {
                for ((i, period) in it.withIndex()) {
                    val time = timeConverter.formatTextWith(period.begin, TimeZone.getDefault().id).formatWithFlags(1)
                    val xPos = if( rightToLeft ) { startX - columnWidth * i } else { startX + columnWidth * i }
                    canvas?.drawLine(xPos, topOffset + rowHeight, xPos, topOffset + lowestPoint + rowHeight, gridPaint)
                    // Time labels go on even columns only, unless there are four or fewer periods,
                    // in which case every column is labelled.
                    if ((i % 2 == 0 || it.size <= 4) && canvas != null) {
                        canvas.drawText(time, xPos, yPos, textPaint)
                    }
                    // The last period also gets its end time at the far edge of its column, and
                    // midnight is written as 24:00 so the axis ends on the same day.
                    if (i == it.size -1) {
                        var endTime = timeConverter.formatTextWith(period.end, TimeZone.getDefault().id).formatWithFlags(1)
                        if (endTime == "00:00") {
                            endTime = "24:00"
                        }
                        val endTimePos = if( rightToLeft) {
                            xPos - columnWidth
                        } else {
                            xPos + columnWidth
                        }
                        canvas?.drawText(endTime, endTimePos, yPos, textPaint)
                    }
                    drawSunBar(period.forecast!!.main.hoursOfSun, canvas, i, lowestPoint)
                }
            } ?: return
        }
        // Closing vertical line at the outer border of the grid.
        canvas?.drawLine(rightBorderX, topOffset + rowHeight, rightBorderX, topOffset + lowestPoint + rowHeight, gridPaint)
        // Restores the right alignment that the centred x-axis labels replaced.
        textPaint.textAlign = Paint.Align.RIGHT
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // A floor of 3 hours, plus one hour of headroom below, gives a scale of at least four
        // rows.
        if (maxSunHours < 3.0) {
            maxSunHours = 3.0
        }
        hoursRange = maxSunHours + 1

        computeLabelStep()

        // Height is the top margin, labelCount+1 rows and one label height, e.g. 10dp + 5*25dp +
        // text height, before the x-label row is added below.
        var height = (topOffset + (labelCount + 1) * rowHeight + labelHeight).roundToInt()
        // Width comes from the screen width rather than the measure specs.
        graphWidth = DisplayMetricsHolder.getInstance(context).screenWidth() - axisX - labelOffset
        if (hourlyMode) {
            currentDay?.let {
                it.periods?.let {
                    // The Int size is promoted to Float, so an empty period list makes columnWidth
                    // infinite instead of throwing.
                    columnWidth = graphWidth / it.size

                    if (it.size > 0) {
                        val firstTime = it[0].begin
                        // Measures the raw begin string of the first period to reserve room for
                        // the time row.
                        textPaint.getTextBounds(firstTime, 0, firstTime.length, textBounds)
                        height += textBounds.height()
                    }
                } ?: return
            } ?: return
        } else {
            forecast?.let {
                it.days?.let {
                    columnWidth = graphWidth / it.size.toFloat()

                    if (it.size > 0) {
                        val firstDay = it[0].weekdayShort
                        textPaint.getTextBounds(firstDay, 0, firstDay.length, textBounds)
                        height += textBounds.height()
                    }
                } ?: return
            } ?: return
        }

        // graphWidth above used the labelOffset value held before this line (20dp from init on the
        // first measure); startX and later draws use 38dp.
        labelOffset = DimensionUtils.dpToPxInt(context, 38F).toFloat()

        startX = if (rightToLeft) {
            DisplayMetricsHolder.getInstance(context).screenWidth() - labelOffset
        } else {
            labelOffset
        }

        // Keeps the width from the default measurement and replaces only the height.
        setMeasuredDimension(measuredWidth, height)
    }

    private fun drawSunBar(hours: Double, canvas: Canvas?, index: Int, offset:Float) {
        // A bar is a third of its column but at least 8dp, centred by barOffset. For example, a
        // 90px column gives a 30px bar starting 30px into the column.
        val barWidth = max((columnWidth * 0.33f), DimensionUtils.dpToPxFloat(context, 8F))
        val barOffset = (columnWidth - barWidth) / 2

        val rightToLeftInt = if( rightToLeft ) { -1 } else { 1 }
        val xPos = startX + (columnWidth * index) * rightToLeftInt + (barOffset * rightToLeftInt)
        // The bottom is lifted by the grid stroke width so the bar sits just above the baseline
        // line.
        val yPos = topOffset + offset + rowHeight - gridPaint.strokeWidth
        val hoursYPos = topOffset + offset + rowHeight
        // Zero or negative hours draw no bar.
        if (hours > 0.0) {
            // Height is measured in rows, e.g. 5 hours with hourScale 2 and a rowHeight of 50px
            // gives 125px, which is 2.5 rows.
            val height = hours.toFloat() / hourScale * rowHeight
            if( rightToLeft ) {
                canvas?.drawRect(xPos - barWidth, hoursYPos - height, xPos, yPos, barPaint)
            } else {
                canvas?.drawRect(xPos, hoursYPos - height, xPos + barWidth, yPos, barPaint)
            }
        }
    }

    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast
        hourlyMode = false
        // Double.MIN_VALUE is the smallest positive double, so the result is at least that value;
        // onMeasure then lifts it to 3.
        maxSunHours = Double.MIN_VALUE
        // Each day needs a forecast, otherwise the non-null assertion throws.
        forecast.days.forEach {
            maxSunHours = max(it.forecast!!.main.hoursOfSun, maxSunHours)
        }
        // The layout request makes onMeasure recompute the scale and height for the new data
        // before the next draw.
        requestLayout()
    }

    fun setData(currentDay: Day) {
        this.currentDay = currentDay
        hourlyMode = true
        maxSunHours = Double.MIN_VALUE
        // Each period needs a forecast, otherwise the non-null assertion throws.
        currentDay.periods.forEach {
            maxSunHours = max(it.forecast!!.main.hoursOfSun, maxSunHours)
        }
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // No child views to lay out; everything is drawn in draw()
    }
}

package app.dashboard

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import app.format2.FormatterFactory
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import de.geomobile.tourinfo.R
import navigation.RouteCourseBinder
import navigation.RouteCrossingView

/** A dashboard page of the recorder: its [cells] two to a row; a null cell stays empty. */
class RouteCourseGrid(context: Context, cells: List<CellType?>) : LinearLayout(context), RouteCourseBinder, BundleBindable {

    enum class CellType(val label: Int) {
        CROSSING_VIEW(0),
        REMAINING_DISTANCE_VIEW(R.string.dashboard_remaining_distance),
        REMAINING_TIME_VIEW(R.string.dashboard_remaining_time),
        CURRENT_ALTITUDE_VIEW(R.string.dashboard_altitude),
        RECORDING_TIME_VIEW(R.string.dashboard_recording_time),
        CURRENT_SPEED_VIEW(R.string.dashboard_speed),
        AVERAGE_SPEED_VIEW(R.string.dashboard_average_speed)
    }

    private val views: List<Pair<CellType?, View>> = cells.map { type ->
        type to when (type) {
            null -> Space(context) // a plain View's wrap_content takes the whole page's height
            CellType.CROSSING_VIEW -> RouteCrossingView(context)
            else -> TextValueView(context, type.label, 0)
        }
    }

    init {
        orientation = VERTICAL
        views.chunked(2).forEach { row ->
            addView(LinearLayout(context).apply { row.forEach { addView(it.second, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) } })
        }
    }

    private fun set(type: CellType, value: String) = views.filter { it.first == type }.forEach { (it.second as TextValueView).setValue(value) }

    private fun speed(formatter: FormatterFactory, metersPerSecond: Double) = formatter.createSpeedFormatter().withDerivedValue(metersPerSecond).formatDefault()

    override fun bind(oa: OAX, requests: GlideRequests, fc: FormatterFactory, rc: RouteCourse) {
        views.forEach { (type, view) -> if (type == CellType.CROSSING_VIEW) (view as RouteCrossingView).bind(oa, requests, fc, rc) }
        set(CellType.REMAINING_DISTANCE_VIEW, fc.createDistanceFormatter().formatValue(rc.remainingDistance.toDouble()))
        set(CellType.REMAINING_TIME_VIEW, rc.remainingTimeMillis?.let { fc.createTimeFormatter().formatLong(it).formatClock() } ?: "–")
    }

    override fun bind(oax: OAX, requests: GlideRequests, formatter: FormatterFactory, data: DataCollectorBundle) {
        set(CellType.CURRENT_ALTITUDE_VIEW, formatter.createMeasurementFormatter().formatAltitude(data.currentAltitude))
        set(CellType.RECORDING_TIME_VIEW, formatter.createTimeFormatter().formatLong(data.recordedMilliseconds).formatClock())
        set(CellType.CURRENT_SPEED_VIEW, speed(formatter, data.currentSpeed))
        set(CellType.AVERAGE_SPEED_VIEW, speed(formatter, data.averageSpeed))
    }
}

/*
 * Shows a multi-day weather forecast for the item given by ooi_id: a current-conditions header,
 * temperature, precipitation and sunshine graphs, and one clickable row per day. onCreate reads
 * the arguments and builds the formatters, onCreateView binds the views, and onActivityCreated
 * starts loading through WeatherViewModel. Each forecast the observer receives passes through
 * onForecastLoaded, then goes either into bindForecast or into an error state. setLoadingState
 * ties the LoadingStateView to the visibility of the swipe-refresh content. Tapping a day opens
 * WeatherDayModule at that day's index.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action.WeatherIconHelper
import app.compat.ContextColors
import app.format.FormattedText
import app.format.TimeFormatter
import app.format.ValueFormat
import app.format2.FormatterFactory
import app.format2.FormattedValueFactory
import app.format2.MeasurementFormatter
import app.format2.PercentFormatter
import app.format2.TemperatureFormatter
import app.format2.TextFormatter
import app.log.ColorUtils
import app.units.DensityHelper
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import app.viewmodel.WeatherViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R

class WeatherModuleFragment : MapModuleFragment() {

    /**
     * Read from the ooi_id argument in onCreate. When it is null, no forecast is requested and day
     * rows open nothing.
     */
    var ooiId: String? = null
    /**
     * Replaced in onCreate by the ooi_type argument. bindForecast uses it to choose the tour start
     * point header, and it is passed on to WeatherDayModule.
     */
    var ooiType: OoiType = OoiType.OTHER
    /**
     * Handed to WeatherIconHelper for every icon and background image. onCreate derives it from
     * resources.
     */
    var iconStyle: DensityHelper = DensityHelper.DEFAULT

    // Formatters
    lateinit var altitudeFormatter: MeasurementFormatter
    lateinit var temperatureFormatter: TemperatureFormatter
    lateinit var dateFormatter: TextFormatter
    lateinit var timeFormatter: FormattedValueFactory
    lateinit var percentFormatter: PercentFormatter

    // Views
    var rootView: View? = null
    /**
     * These views are looked up once in onCreateView. Most uses go through a safe call, so a view
     * missing from the layout is skipped instead of failing.
     */
    var currentContainer: ConstraintLayout? = null
    var currentPattern: CoordinatorLayout? = null
    var currentIcon: ImageView? = null
    var currentTemperature: TextView? = null
    var dayContainer: LinearLayout? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var loadingStateView: LoadingStateView? = null
    var temperatureGraph: TemperatureWeatherGraph? = null
    var precipitationGraph: PrecipitationWeatherGraph? = null
    var sunshineGraph: SunshineWeatherGraph? = null

    // Layouts
    var snowfallHint: LinearLayout? = null
    var rainfallHint: LinearLayout? = null
    var snowfallUnit: TextView? = null
    var rainfallUnit: TextView? = null
    var precipitationHint: AppCompatTextView? = null

    // ViewModel
    lateinit var viewModel: WeatherViewModel

    // Config
    var isRightToLeft: Boolean = false

    /* ------------------------------------------------------------------------------------------------
     * Lifecycle
     * ------------------------------------------------------------------------------------------------ */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.create(R.layout.fragment_weather_module, inflater, container)
        rootView = layout.root

        setupToolbarWithDefaults(rootView?.findViewById<Toolbar>(R.id.toolbar))

        rootView?.let {
            currentContainer = it.findViewById(R.id.weather_module_current_container)
            currentPattern = it.findViewById(R.id.weather_module_current_pattern)
            currentIcon = it.findViewById(R.id.weather_module_current_icon)
            currentTemperature = it.findViewById(R.id.weather_module_current_temperature)
            dayContainer = it.findViewById(R.id.weather_module_day_container)
            swipeRefreshLayout = it.findViewById(R.id.swipe_refresh_layout)
            loadingStateView = it.findViewById(R.id.loading_state)
            temperatureGraph = it.findViewById(R.id.temperature_weather_graph)
            precipitationGraph = it.findViewById(R.id.precipitation_weather_graph)
            snowfallHint = it.findViewById(R.id.weather_precipitation_snowfall_hint)
            rainfallHint = it.findViewById(R.id.weather_precipitation_rainfall_hint)
            snowfallUnit = it.findViewById(R.id.weather_precipitation_snowfall_unit)
            rainfallUnit = it.findViewById(R.id.weather_precipitation_rainfall_unit)
            precipitationHint = it.findViewById(R.id.weather_precipitation_hint)
            sunshineGraph = it.findViewById(R.id.sunshine_weather_graph)
        }

        swipeRefreshLayout?.apply {
            // onRefresh runs only after the pull reaches the distance that DimensionUtils.dp
            // returns for 180.
            setDistanceToTriggerSync(DimensionUtils.dp(requireContext(), 180f))
            setOnRefreshListener { onRefresh() }
        }

        loadingStateView?.apply {
            // A reload click sets BUSY and asks the view model to refresh. No new observer is
            // added here, so a new forecast can only reach the screen through the observer
            // registered in onActivityCreated.
            setOnReloadClickListener { onReloadClick(it) }
        }

        markInitialized(layout.root)
        return layout.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read once here. bindForecast uses it to put the snowflake drawable on the right of the
        // precipitation text instead of the left.
        isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)
        ooiId = arguments?.getString("ooi_id")
        ooiType = arguments?.getSerializable("ooi_type") as OoiType
        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance
        // survives configuration changes.
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)
        iconStyle = DensityHelper.fromResources(resources)

        // Formatters
        val factory = FormatterFactory.create(requireContext())
        // All lateinit formatters are assigned only here. bindForecast uses every one of them, so
        // it must not run before onCreate.
        altitudeFormatter = factory.createMeasurementFormatter()
        temperatureFormatter = factory.createTemperatureFormatter()
        dateFormatter = factory.createTextFormatter()
        timeFormatter = factory.createTimeFormatter()
        percentFormatter = factory.createPercentFormatter()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Loading starts only when an id exists. Each value emitted to the observer, null
        // included, goes to onForecastLoaded.
        ooiId?.let { id ->
            setLoadingState(LoadingStateView.State.BUSY)

            viewModel.loadForecast(id).observe(observerLifecycleOwner()) {
                onForecastLoaded(it)
            }
        }
    }

    /* ------------------------------------------------------------------------------------------------
     * Event Handling
     * ------------------------------------------------------------------------------------------------ */

    private fun onForecastLoaded(forecast: WeatherForecast?) {
        // A null forecast is treated as a failed load and shows the error state, so bindForecast
        // is never called with null.
        if (forecast != null) {
            setLoadingState(LoadingStateView.State.IDLE)
            bindForecast(forecast)
        } else {
            setLoadingState(LoadingStateView.State.ERRONEOUS)
        }
    }

    /**
     * index is the position in forecast.days captured when the row was built, so the day module
     * opens on that same day.
     */
    private fun onDayRowClick(index: Int, view: View) {
        ooiId?.let { id ->
            navigator().showModule(WeatherDayModule.newInstance(id, null, this.ooiType, index), null)
        }
    }

    private fun onRefresh() {
        // The spinner set here is cleared again by the next setLoadingState call.
        swipeRefreshLayout?.isRefreshing = true
        viewModel.cancelForecast()
    }

    private fun onReloadClick(view: View) {
        setLoadingState(LoadingStateView.State.BUSY)
        viewModel.refresh()
    }

    /* ------------------------------------------------------------------------------------------------
     * Forecast Handling
     * ------------------------------------------------------------------------------------------------ */

    fun bindForecast(forecast: WeatherForecast) {
        // bindForecast fills the header, graphs, unit labels and day rows from one forecast. It
        // clears dayContainer before adding rows, so binding again does not duplicate days.
        val iconHelper = WeatherIconHelper

        iconHelper.loadIcon(requireContext(), currentIcon, forecast.iconBaseUrl, forecast.current, WeatherIconHelper.IconSize.LARGE, iconStyle)
        // Requires forecast.current to carry a temperature. The high is cut toward zero by toInt,
        // so 7.8 shows as 7 and -2.6 as -2.
        currentTemperature?.text = temperatureFormatter.withIntValue(forecast.current.temperature!!.high.toInt()).formatDefault()

        temperatureGraph?.setData(forecast)
        precipitationGraph?.setData(forecast)
        sunshineGraph?.setData(forecast)

        precipitationHint?.text = TextFormatter.format(getString(R.string.weather_precipitation_probability))
        snowfallUnit?.text = altitudeFormatter.snowUnit()
        rainfallUnit?.text = altitudeFormatter.rainfallUnit()

        // The colour is applied only when ColorUtils.parseColor returns a value. Otherwise the
        // container keeps its current background.
        val backgroundColor = ColorUtils.parseColor(forecast.current?.icon?.backgroundColor)
        if (backgroundColor != null) {
            currentContainer?.setBackgroundColor(backgroundColor)
        }

        iconHelper.setBackgroundImage(requireContext(), currentPattern, forecast.iconBaseUrl, forecast.current, iconStyle)

        // 'Tour start point' header
        if (!forecast.point.altitude.isNaN() && this.ooiType == OoiType.TOUR) {
            // Reached only for a TOUR whose start point altitude is not NaN. In every other case
            // the else branch hides the header view.
            val altitude = altitudeFormatter.formatAltitude(forecast.point.altitude)

            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.apply {
                text = FormattedText.createFromResource(requireContext(), R.string.weather_tourStartpoint)
                    .setFirst(altitude)
                    .build()
            }
        } else {
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.apply {
                visibility = View.GONE
            }
        }

        // Show forecast for each day
        dayContainer?.removeAllViews()

        // These flags record whether any day has snow or rain above 0.0. After the loop they
        // decide which legend hints to hide.
        var hasSnowfall = false
        var hasRainfall = false

        for ((index, day) in forecast.days.withIndex()) {
            if (day.forecast!!.precipitation!!.snow > 0.0) {
                hasSnowfall = true
            }

            if (day.forecast!!.precipitation!!.rain > 0.0) {
                hasRainfall = true
            }

            // A title that differs from weekday is kept as a custom label. When the two are equal,
            // the row shows the date formatted by dateFormatter instead.
            var weekday = day.title

            // No custom title set
            if (day.title == day.weekday) {
                weekday = dateFormatter.formatText(day.date).formatWithFlags(163858)
            }

            val row = layoutInflater.inflate(R.layout.view_weather_day_row, null)

            // Find stuff
            val rowText = row.findViewById<TextView>(R.id.weather_module_day_text)
            val rowIcon = row.findViewById<ImageView>(R.id.weather_module_day_icon)
            val rowTemperature = row.findViewById<TextView>(R.id.weather_module_day_temperature)
            val rowPrecipitation = row.findViewById<TextView>(R.id.weather_module_day_precipitation)
            val rowSunHours = row.findViewById<TextView>(R.id.weather_module_day_sun_hours)

            // Set values
            rowText.text = weekday
            iconHelper.loadIcon(requireContext(), rowIcon, forecast.iconBaseUrl, day.forecast!!, WeatherIconHelper.IconSize.NORMAL, iconStyle)
            iconHelper.setTemperatureView(requireContext(), rowTemperature, day.forecast!!.temperature!!, temperatureFormatter, true)

            // The snowflake appears when snow is above 0.0, or when probability is 0 and the
            // truncated high is below zero. For example, snow 0.0, probability 0 and high -3.4
            // give -3, so the icon is shown. A high of -0.5 truncates to 0, so no icon is shown.
            if (day.forecast!!.precipitation!!.snow > 0.0 || (day.forecast!!.precipitation!!.probability == 0 && day.forecast!!.temperature!!.high.toInt() < 0)) {
                val drawable = ContextColors.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75)

                if (isRightToLeft) {
                    rowPrecipitation.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                } else {
                    rowPrecipitation.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                }
            }

            // The probability is shown as a whole-number percentage.
            rowPrecipitation.text = percentFormatter.withIntValue(day.forecast!!.precipitation!!.probability).formatDefault()
            rowSunHours.text = timeFormatter.formatSecondary(day.forecast!!.main.hoursOfSun).formatValue(ValueFormat.ofGroupedInteger())

            // Click handler
            row.setOnClickListener { onDayRowClick(index, it) }

            // Weekend rows get the gray background. Other rows keep the layout's default
            // background.
            if (day.isWeekend) {
                val grayBackground = ContextColors.getColor(requireContext(), R.color.oa_gray_background)
                row.setBackgroundColor(grayBackground)
            }

            dayContainer?.addView(row)
        }

        // A hint is hidden when no day reported that kind of precipitation. For example, if every
        // day has rain 0.0, rainfallHint is hidden.
        if (!hasSnowfall) {
            snowfallHint?.visibility = View.GONE
        }
        if (!hasRainfall) {
            rainfallHint?.visibility = View.GONE
        }
    }

    /* ------------------------------------------------------------------------------------------------
     * Helpers
     * ------------------------------------------------------------------------------------------------ */

    fun setLoadingState(state: LoadingStateView.State) {
        // Mirrors the state into LoadingStateView. The content is shown for the idle states and
        // hidden for the busy and error states; any other state leaves its visibility unchanged.
        loadingStateView?.state = state

        when (state) {
            LoadingStateView.State.IDLE,
            LoadingStateView.State.IDLE_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }

            LoadingStateView.State.BUSY,
            LoadingStateView.State.BUSY_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }

            LoadingStateView.State.ERRONEOUS,
            LoadingStateView.State.ERRONEOUS_MESSAGE,
            LoadingStateView.State.ERRONEOUS_ICON -> {
                swipeRefreshLayout?.visibility = View.GONE
            }

            else -> {}
        }

        // Every state change ends the pull-to-refresh spinner, including the one started in
        // onRefresh.
        swipeRefreshLayout?.isRefreshing = false
    }

    /* ------------------------------------------------------------------------------------------------
     * Companion
     * ------------------------------------------------------------------------------------------------ */

    companion object {

        /**
         * onCreate reads these arguments back: ooi_id drives loading and ooi_type drives the tour
         * header. module_title_id carries the ten-day preview title.
         */
        fun newInstance(ooiId: String, ooiType: OoiType?): WeatherModuleFragment {
            val fragment = WeatherModuleFragment()
            val args = Bundle()
            args.putInt("module_title_id", R.string.weather_10dayPreview)
            args.putString("ooi_id", ooiId)
            args.putSerializable("ooi_type", ooiType)
            fragment.arguments = args
            return fragment
        }

    }

}

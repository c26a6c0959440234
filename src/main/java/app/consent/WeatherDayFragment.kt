/*
 * Displays one day of a weather forecast for a point of interest. Arguments name the point, its
 * type and a zero-based day index, and onCreate rejects a fragment built without the point or the
 * day. onCreateView looks up the page's views once into nullable fields. onActivityCreated then
 * observes the view model's forecast, switches the loading state and calls bindForecast on each
 * non-null value. bindForecast fills the graphs, date, danger warnings, sun times, a summary strip
 * of up to three titled periods (through bindPeriodRow) and one inflated row per period.
 * setLoadingState shows the pull-to-refresh layout only while idle and always ends its spinner.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action.WeatherIconHelper
import app.compat.ContextColors
import app.units.DensityHelper
import app.util.DimensionUtils
import app.format.FormattedText as TextBuilder
import app.format.TimeFormatter
import app.format.ValueFormat
import app.format2.FormattedValueFactory
import app.format2.FormatterFactory
import app.format2.MeasurementFormatter
import app.format2.PercentFormatter
import app.format2.TemperatureFormatter
import app.format2.TextFormatter
import app.format2.ValueFormatter
import app.view.inflate.LayoutHolder
import app.viewmodel.WeatherViewModel
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.Importance
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R
import java.util.TimeZone

/**
 * Shows detailed weather information for one day
 */
class WeatherDayFragment : BaseFragment() {

    /**
     * Required; onCreate throws when the argument is absent.
     */
    private var ooiId: String? = null
    /**
     * Stays OTHER when the argument is missing or is not an OoiType; only TOUR changes what
     * bindForecast shows.
     */
    private var ooiType: OoiType = OoiType.OTHER
    /**
     * Zero-based index into forecast.days. The value -1 means unset and makes onCreate throw; 0
     * and 1 get fixed labels in bindForecast.
     */
    private var weatherDay: Int = -1
    /**
     * Replaced in onCreate from resources and passed to every icon load.
     */
    private var iconStyle = DensityHelper.DEFAULT

    /**
     * Inflated page root. bindForecast looks up most of its views here on each bind instead of
     * caching them in fields.
     */
    private var rootView: View? = null

    private var dateView: TextView? = null
    /**
     * Emptied and refilled with one row per period on every bind.
     */
    private var dayContainer: LinearLayout? = null
    /**
     * Its visibility and spinner are changed by setLoadingState and by its own refresh listener.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null

    private var temperatureGraph: TemperatureWeatherGraph? = null

    /**
     * These three views are hidden whenever the graphs are shown.
     */
    private var temperatureDivider: AppCompatTextView? = null
    private var temperatureUnderZero: AppCompatTextView? = null
    private var iconUnderZero: AppCompatImageView? = null

    /**
     * Hidden as a whole when the day has fewer than three periods.
     */
    private var weatherGraphs: LinearLayout? = null
    private var precipitationGraph: PrecipitationWeatherGraph? = null
    /**
     * Legend entries; bindForecast hides at most one of them, depending on which kinds of
     * precipitation occur.
     */
    private var snowfallHint: LinearLayout? = null
    private var rainfallHint: LinearLayout? = null
    private var snowfallUnit: TextView? = null
    private var rainfallUnit: TextView? = null
    private var precipitationHint: AppCompatTextView? = null

    private var sunshineGraph: SunshineWeatherGraph? = null

    /**
     * Created in onCreate; lateinit, so any access before onCreate throws.
     */
    private lateinit var viewModel: WeatherViewModel

    /**
     * All six formatters come from one FormatterFactory in onCreate and must not be used before it
     * runs.
     */
    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var speedFormatter: ValueFormatter
    private lateinit var altitudeFormatter: MeasurementFormatter
    private lateinit var dateFormatter: TextFormatter
    private lateinit var timeFormatter: FormattedValueFactory
    private lateinit var percentFormatter: PercentFormatter

    /**
     * Read from a resource flag. When true, the compound drawables on the wind and precipitation
     * texts move to the opposite side.
     */
    private var rightToLeft: Boolean = false

    /**
     * Reads and checks the arguments, then creates the view model and formatters that bindForecast
     * later relies on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rightToLeft = resources.getBoolean(R.bool.is_right_to_left)
        ooiId = arguments?.run {
            getString(KEY_OOI_ID)
        }
        // getSerializable gives null or another type when the argument is missing or mismatched;
        // the safe cast and elvis then keep the default OTHER.
        ooiType = arguments?.run {
            getSerializable(KEY_OOI_TYPE)
        }
            ?.let { it as? OoiType }
            ?: ooiType
        // The inner default and the outer elvis both give -1, so a missing bundle and a missing
        // key end in the same exception.
        weatherDay = arguments?.run {
            getInt(KEY_WEATHER_DAY, -1)
        } ?: -1
        if (ooiId == null || weatherDay == -1) {
            throw IllegalArgumentException("WeatherDayModuleFragment needs an ooi and day to be initialized correctly")
        }
        // Scoped to this fragment, so the view model lives as long as the fragment does.
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)
        iconStyle = DensityHelper.fromResources(resources)

        FormatterFactory.create(requireContext()).let {
            temperatureFormatter = it.createTemperatureFormatter()
            speedFormatter = it.createSpeedFormatter()
            altitudeFormatter = it.createMeasurementFormatter()
            dateFormatter = it.createTextFormatter()
            timeFormatter = it.createTimeFormatter()
            percentFormatter = it.createPercentFormatter()
        }
    }

    /**
     * Inflates the page and caches each view. An id absent from the layout leaves its field null,
     * and the safe calls below then skip it.
     */
    override fun onCreateView(inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_weather_day_page, inflater, container)

        rootView = holder.root

        rootView?.let {
            dateView = it.findViewById<TextView>(R.id.weather_current_date)
            dayContainer = it.findViewById<LinearLayout>(R.id.weather_module_day_container)
            swipeRefreshLayout = it.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            loadingStateView = it.findViewById<LoadingStateView>(R.id.loading_state)

            temperatureGraph = it.findViewById<TemperatureWeatherGraph>(R.id.temperature_weather_graph)
            temperatureDivider = it.findViewById<AppCompatTextView>(R.id.temperature_divider)
            temperatureUnderZero = it.findViewById<AppCompatTextView>(R.id.temperature_underneath_zero)
            iconUnderZero = it.findViewById<AppCompatImageView>(R.id.icon_temperature_underneath_zero)

            weatherGraphs = it.findViewById<LinearLayout>(R.id.weather_graphs)
            precipitationGraph = it.findViewById<PrecipitationWeatherGraph>(R.id.precipitation_weather_graph)
            snowfallHint = it.findViewById<LinearLayout>(R.id.weather_precipitation_snowfall_hint)
            rainfallHint = it.findViewById<LinearLayout>(R.id.weather_precipitation_rainfall_hint)
            snowfallUnit = it.findViewById<TextView>(R.id.weather_precipitation_snowfall_unit)
            rainfallUnit = it.findViewById<TextView>(R.id.weather_precipitation_rainfall_unit)
            precipitationHint = it.findViewById<AppCompatTextView>(R.id.weather_precipitation_hint)

            sunshineGraph = it.findViewById<SunshineWeatherGraph>(R.id.sunshine_weather_graph)
        }

        swipeRefreshLayout?.apply {
            // Sets the pull distance needed before a refresh fires to 180 dp, converted to pixels.
            setDistanceToTriggerSync(DimensionUtils.dpToPixels(requireContext(), 180F))
        }

        // Pull-to-refresh shows the spinner and calls cancelForecast on the view model. The
        // spinner is turned off only in setLoadingState.
        swipeRefreshLayout?.setOnRefreshListener {
            swipeRefreshLayout?.isRefreshing = true
            viewModel.cancelForecast()
        }

        // Retry from the error view: switching to BUSY hides the swipe layout, then the view model
        // refreshes, and the result reaches the observer set in onActivityCreated.
        loadingStateView?.setOnReloadClickListener {
            setLoadingState(LoadingStateView.State.BUSY)
            viewModel.refresh()
        }

        return holder.root
    }

    /**
     * Starts the load only after the views exist, because the observer writes into them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ooiId is non-null here after the check in onCreate; let only narrows its type.
        ooiId?.let { ooiId ->
            setLoadingState(LoadingStateView.State.BUSY)
            // A null forecast shows the error state. Every non-null emission rebinds the whole
            // page, so bindForecast may run several times on the same views.
            viewModel.loadForecast(ooiId).observe(observerLifecycleOwner()) { forecast ->
                if (forecast != null) {
                    setLoadingState(LoadingStateView.State.IDLE)
                    bindForecast(forecast)
                } else {
                    setLoadingState(LoadingStateView.State.ERRONEOUS)
                }
            }
        }
    }

    /**
     * Reads forecast.days[weatherDay] without a bounds check, so an index past the list throws.
     * Many fields are unwrapped with !!, so a day or period lacking forecast, wind, precipitation,
     * temperature or astronomy data throws as well.
     */
    private fun bindForecast(forecast: WeatherForecast) {
        val day = forecast.days[weatherDay]

        // The graphs are shown only for days with at least three periods.
        if (day.periods.size < 3) {
            weatherGraphs?.visibility = View.GONE
        } else {
            // Adds the previous day's last period in front and the next day's first period at the
            // end, when those days exist. Example: day 0 of a three-day forecast with four periods
            // has nothing added in front and gets day 1's first period at the end, giving five.
            val graphPeriods = CollectionUtils.safeCopy(day.periods)
            if (weatherDay >= 1) {
                forecast.days[weatherDay - 1].periods.lastOrNull()?.let {
                    graphPeriods.add(0, it)
                }
            }
            if (weatherDay < forecast.days.size - 1) {
                forecast.days[weatherDay + 1].periods.firstOrNull()?.let {
                    graphPeriods.add(it)
                }
            }

            // The temperature and precipitation graphs get the day with the added periods; the
            // sunshine graph gets the day as it is.
            val dayForTemperatureGraph = day.newBuilder().periods(graphPeriods).build()

            temperatureGraph?.setData(dayForTemperatureGraph)
            precipitationGraph?.setData(dayForTemperatureGraph)
            sunshineGraph?.setData(day)

            precipitationHint?.text = TextFormatter.format(
                getString(R.string.weather_precipitation_probability)
            )

            // These hints are hidden only in the graph branch; with fewer than three periods they
            // keep the visibility set in the layout.
            temperatureUnderZero?.visibility = (View.GONE)
            iconUnderZero?.visibility = (View.GONE)
            temperatureDivider?.visibility = (View.GONE)
        }

        // Unit labels are set whether or not the graphs are visible.
        snowfallUnit?.let { it.text = altitudeFormatter.snowUnit() }
        rainfallUnit?.let { it.text = altitudeFormatter.rainfallUnit() }

        // The device's default zone, used for sunrise, sunset and the start and end of each period
        // below.
        val zone = TimeZone.getDefault()
        val timeZoneId = zone.id

        // Days 0 and 1 get fixed labels; later days get the formatted date.
        dateView?.text = when (weatherDay) {
            0 -> resources.getString(R.string.today)
            1 -> resources.getString(R.string.tomorrow)
            else -> {
                dateFormatter.formatText(day.date).formatWithFlags(65558)
            }
        }
        // Made visible on each bind; hidden again after the loop if no titled period fills the
        // summary.
        rootView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = (View.VISIBLE)

        // Danger warnings
        if (day.forecast!!.main.probabilityOfThunderstorm === Importance.HIGH) {
            // Nothing in this method hides the danger wrapper or the warnings again, so on a later
            // bind without danger they keep their visibility.
            rootView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = (View.VISIBLE)
            rootView?.findViewById<TextView>(R.id.weather_module_danger_thunderstorm)?.visibility = (View.VISIBLE)
        }
        // The storm case shares the wrapper with the thunderstorm case. Here === on enum constants
        // compares single instances, so it behaves like ==.
        if (day.forecast!!.wind!!.strength === Importance.EXTREME) {
            rootView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = (View.VISIBLE)
            rootView?.findViewById<TextView>(R.id.weather_module_danger_storm)?.visibility = (View.VISIBLE)
        }

        // The altitude line appears only for tours whose point has a real altitude; a NaN altitude
        // or any other type hides the view.
        if (!java.lang.Double.isNaN(forecast.point.altitude) && ooiType === OoiType.TOUR) {
            val formattedAltitude = altitudeFormatter.formatAltitude(forecast.point.altitude)
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.let {
                it.text = TextBuilder.createFromResource(
                    requireContext(),
                    R.string.weather_tourStartpoint
                )
                    .setFirst(formattedAltitude)
                    .build()
            }
        } else {
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.visibility = (View.GONE)
        }

        // The day's text description comes from the day's overall icon code.
        rootView?.findViewById<TextView>(R.id.weather_current_period)?.let { view ->
            view.text = resources.getString(WeatherIconHelper.getWeatherCodeStringRes(day.forecast!!.icon.code))
        }

        // Sunrise and sunset are unwrapped with !!, so a day without either one throws here.
        rootView?.findViewById<TextView>(R.id.weather_module_day_sunrise)?.let { view ->
            view.text = dateFormatter.formatTextWith(day.forecast!!.astronomy.sunrise!!, timeZoneId).formatWithFlags(1)
        }
        rootView?.findViewById<TextView>(R.id.weather_module_day_sunset)?.let { view ->
            view.text = dateFormatter.formatTextWith(day.forecast!!.astronomy.sunset!!, timeZoneId).formatWithFlags(1)
        }

        // Daily sunshine hours, shown with one decimal.
        rootView?.findViewById<TextView>(R.id.weather_module_day_sun)?.let { view ->
            view.text = timeFormatter.formatSecondary(day.forecast!!.main.hoursOfSun)
                .formatValue(ValueFormat.ofOneDecimal())
        }

        // Removes rows from an earlier bind, so a second emission from the observer does not add
        // duplicate rows.
        dayContainer?.removeAllViews()

        // hasSnow and hasRain become true once any period has a positive amount and never turn
        // back to false. index counts the titled periods placed into summary slots.
        var hasSnow = false
        var hasRain = false
        var index = 0

        for (period in day.periods) {
            val snowy = period.forecast!!.precipitation!!.snow > 0

            hasSnow = if (snowy) true else hasSnow
            hasRain = if (period.forecast!!.precipitation!!.rain > 0) true else hasRain

            val currentForecast = period.forecast

            // Inflated with no parent, so the layout parameters on the XML root are not applied;
            // addView below attaches the row with the container's default parameters.
            val periodRow = layoutInflater.inflate(R.layout.view_weather_period_row, null)

            // The first three titled periods also fill the summary at the top
            if (index < 3) {
                val title = period.title
                // Untitled or empty-titled periods do not advance index, so each slot goes to the
                // next titled period. Example: if only periods 2, 3 and 4 have titles, they fill
                // slots 0, 1 and 2.
                if (title != null && title.isNotEmpty()) {
                    when (index) {
                        0 -> bindPeriodRow(
                            period,
                            forecast.iconBaseUrl,
                            rootView?.findViewById<TextView>(R.id.weather_period_top_first_title),
                            rootView?.findViewById<ImageView>(R.id.weather_period_top_first_icon),
                            rootView?.findViewById<TextView>(R.id.weather_period_top_first_temperature),
                            rootView?.findViewById<TextView>(R.id.weather_period_top_first_temperature_chill),
                            rootView?.findViewById<TextView>(R.id.weather_period_top_first_snow_line)
                        )
                        1 -> bindPeriodRow(
                            period,
                            forecast.iconBaseUrl,
                            rootView?.findViewById<TextView>(R.id.weather_period_top_second_title),
                            rootView?.findViewById<ImageView>(R.id.weather_period_top_second_icon),
                            rootView?.findViewById<TextView>(R.id.weather_period_top_second_temperature),
                            rootView?.findViewById<TextView>(R.id.weather_period_top_second_temperature_chill),
                            rootView?.findViewById<TextView>(R.id.weather_period_top_second_snow_line)
                        )
                        2 -> bindPeriodRow(
                            period,
                            forecast.iconBaseUrl,
                            rootView?.findViewById<TextView>(R.id.weather_period_top_third_title),
                            rootView?.findViewById<ImageView>(R.id.weather_period_top_third_icon),
                            rootView?.findViewById<TextView>(R.id.weather_period_top_third_temperature),
                            rootView?.findViewById<TextView>(R.id.weather_period_top_third_temperature_chill),
                            rootView?.findViewById<TextView>(R.id.weather_period_top_third_snow_line)
                        )
                    }
                    index++
                }
            }

            val from = periodRow.findViewById<TextView>(R.id.weather_module_period_start)
            val to = periodRow.findViewById<TextView>(R.id.weather_module_period_end)
            val description = periodRow.findViewById<ImageView>(R.id.weather_module_period_icon)
            val temperature = periodRow.findViewById<TextView>(R.id.weather_module_period_temperature)
            val wind = periodRow.findViewById<TextView>(R.id.weather_module_period_wind)
            val sunHours = periodRow.findViewById<TextView>(R.id.weather_module_period_sun_hours)
            val precipitation = periodRow.findViewById<TextView>(R.id.weather_module_period_precipitation)

            // Period start and end use the same zone and flags as sunrise and sunset.
            from.text = dateFormatter.formatTextWith(period.begin, timeZoneId).formatWithFlags(1)
            to.text = dateFormatter.formatTextWith(period.end, timeZoneId).formatWithFlags(1)

            WeatherIconHelper.loadIcon(
                requireContext(),
                description,
                forecast.iconBaseUrl,
                currentForecast!!,
                WeatherIconHelper.IconSize.NORMAL,
                iconStyle
            )

            // Shows the integer part of the high temperature; toInt truncates toward zero, so -0.6
            // is shown as 0.
            WeatherIconHelper.setTemperatureText(
                temperature,
                requireContext(),
                currentForecast!!.temperature!!.high.toInt(),
                temperatureFormatter,
                true
            )

            // Wind speed, formatted as a grouped integer.
            wind.text = speedFormatter.withValue(currentForecast!!.wind!!.speed.toDouble()).formatValue(
                ValueFormat.ofGroupedInteger()
            )

            // Used as an expression without else, so the branches must cover every Exposition
            // value plus null. A null direction gets the blank spacer drawable instead of no
            // drawable.
            val directionDrawable = when (currentForecast!!.wind!!.direction) {
                Exposition.NORTH -> ContextColors.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_up75
                )
                Exposition.NORTH_EAST -> ContextColors.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_up_right75
                )
                Exposition.EAST -> ContextColors.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_right75
                )
                Exposition.SOUTH_EAST -> ContextColors.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_down_right75
                )
                Exposition.SOUTH -> ContextColors.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_down75
                )
                Exposition.SOUTH_WEST -> ContextColors.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_down_left75
                )
                Exposition.WEST -> ContextColors.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_left75
                )
                Exposition.NORTH_WEST -> ContextColors.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_up_left75
                )
                null -> ContextColors.getDrawable(
                    requireContext(),
                    R.drawable.ic_blank_spacer_75
                )
            }
            // The storm icon appears only for EXTREME wind, the same test used for the day-level
            // storm warning.
            val stormDrawable =
                if (currentForecast!!.wind!!.strength === Importance.EXTREME) {
                    ContextColors.getDrawable(requireContext(), R.drawable.ic_wind75)
                } else {
                    null
                }

            // Left-to-right puts the direction arrow before the text and the storm icon after it;
            // right-to-left swaps the two slots.
            if (rightToLeft) {
                wind.setCompoundDrawablesWithIntrinsicBounds(
                    stormDrawable,
                    null,
                    directionDrawable,
                    null
                )
            } else {
                wind.setCompoundDrawablesWithIntrinsicBounds(
                    directionDrawable,
                    null,
                    stormDrawable,
                    null
                )
            }

            // Sunshine hours for this period, with one decimal, formatted like the daily total.
            sunHours.text = timeFormatter.formatSecondary(
                currentForecast!!.main
                    .hoursOfSun
            )
                .formatValue(ValueFormat.ofOneDecimal())

            // Without any precipitation, frost counts as snow
            val isSnow = if (currentForecast!!.precipitation!!.snow > 0) {
                true
            } else if (currentForecast!!.precipitation!!.snow == 0.0 && currentForecast!!.precipitation!!.rain == 0.0) {
                // The high temperature is truncated before the test: -2.4 becomes -2 and counts as
                // snow, while -0.6 becomes 0 and does not. Rain with no snow always gives false.
                currentForecast!!.temperature!!.high.toInt() < 0
            } else {
                false
            }
            // Both branches fill the same low_to_high template with the probability and an amount.
            // Only snow switches the amount to the snow formatter and adds a snowflake icon.
            if (isSnow) {
                precipitation.text = TextBuilder.createFromResource(
                    requireContext(),
                    R.string.low_to_high
                )
                    .setFirst(
                        percentFormatter.withIntValue(currentForecast!!.precipitation!!.probability)
                            .formatDefault()
                    )
                    .setSecondValue(altitudeFormatter.formatSnow(currentForecast!!.precipitation!!.snow))
                    .build()
                // The snowflake sits on the start side of the text in both directions.
                val precipitationDrawable = ContextColors.getDrawable(
                    requireContext(),
                    R.drawable.ic_snowflake_alt75
                )

                if (rightToLeft) {
                    precipitation.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        precipitationDrawable,
                        null
                    )
                } else {
                    precipitation.setCompoundDrawablesWithIntrinsicBounds(
                        precipitationDrawable,
                        null,
                        null,
                        null
                    )
                }
            } else {
                // The rain branch sets no compound drawable, so the row keeps whatever drawables
                // the inflated layout defines.
                precipitation.text = TextBuilder.createFromResource(
                    requireContext(),
                    R.string.low_to_high
                )
                    .setFirst(
                        percentFormatter.withIntValue(currentForecast!!.precipitation!!.probability)
                            .formatDefault()
                    )
                    .setSecondValue(altitudeFormatter.formatRainfall(currentForecast!!.precipitation!!.rain))
                    .build()
            }
            dayContainer?.addView(periodRow)
        }

        // When no titled period was found, the whole summary strip is hidden.
        if (index == 0) {
            rootView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = (View.GONE)
        } else {
            // Hides the chill and snow-line views of unfilled slots. Example: index 1 hides those
            // of the second and third slots, and index 3 changes nothing because i = 3 has no
            // branch. Titles, icons and temperatures of unfilled slots stay as laid out.
            for (i in index until 4) {
                when (i) {
                    0 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_first_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_first_snow_line)?.visibility = View.GONE
                    }
                    1 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_second_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_second_snow_line)?.visibility = View.GONE
                    }
                    2 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_third_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_third_snow_line)?.visibility = View.GONE
                    }
                }
            }
        }

        // At most one legend entry is hidden per bind. With no snow, the snowfall hint goes; the
        // rainfall hint is checked only when there is snow, so a day with neither keeps the
        // rainfall hint.
        if (!hasSnow) {
            snowfallHint?.visibility = View.GONE
        } else if (!hasRain) {
            rainfallHint?.visibility = View.GONE
        }
    }

    /**
     * Fills one summary slot. A null view is skipped, but the period's forecast and temperature
     * are unwrapped regardless and throw if absent.
     */
    private fun bindPeriodRow(
        period: Period,
        baseUrl: String,
        title: TextView?,
        description: ImageView?,
        temperature: TextView?,
        chill: TextView?,
        snowline: TextView?
    ) {
        title?.text = period.title

        description?.let {
            val forecast = period.forecast
            WeatherIconHelper.loadIcon(
                requireContext(),
                it,
                baseUrl,
                forecast!!,
                WeatherIconHelper.IconSize.LARGE,
                iconStyle
            )
            // The icon's content description uses the same weather-code string resource as the day
            // description.
            it.contentDescription = requireContext().getString(
                WeatherIconHelper.getWeatherCodeStringRes(
                    period.forecast!!.icon.code
                )
            )
        }

        WeatherIconHelper.setTemperatureText(
            temperature,
            requireContext(),
            period.forecast!!.temperature!!.high.toInt(),
            temperatureFormatter,
            true
        )

        // When the period has no chill value, the chill view shows the truncated high temperature
        // instead.
        val chillTemperature = period.forecast!!.temperature!!.chill
        if (chillTemperature != null) {
            chill?.let {
                it.text = WeatherIconHelper.formatTemperature(
                    chillTemperature, temperatureFormatter
                )
            }
        } else {
            chill?.let {
                it.text = WeatherIconHelper.formatTemperature(
                    period.forecast!!.temperature!!.high.toInt(), temperatureFormatter
                )
            }
        }

        // The snow line is shown only when it is above zero. Its content description puts the
        // label resource before the formatted altitude.
        if (period.forecast!!.precipitation!!.snowLine > 0) {
            snowline?.let {
                it.text = altitudeFormatter.formatAltitude(period.forecast!!.precipitation!!.snowLine)
                it.contentDescription = "${requireContext().getString(R.string.weather_snowLine)} ${it.text}"
            }
        } else {
            snowline?.visibility = View.GONE
        }
    }

    /**
     * Copies the loading view's state onto the swipe layout: shown for both idle states, hidden
     * for the busy and error states.
     */
    private fun setLoadingState(state: LoadingStateView.State) {
        loadingStateView?.state = state

        when (state) {
            LoadingStateView.State.IDLE, LoadingStateView.State.IDLE_MESSAGE -> {
                swipeRefreshLayout?.isVisible = true
            }

            LoadingStateView.State.BUSY, LoadingStateView.State.BUSY_MESSAGE -> {
                swipeRefreshLayout?.isVisible = false
            }

            LoadingStateView.State.ERRONEOUS, LoadingStateView.State.ERRONEOUS_MESSAGE, LoadingStateView.State.ERRONEOUS_ICON -> {
                swipeRefreshLayout?.isVisible = false
            }
        }

        // Runs for every state, so any pull-to-refresh spinner stops at the next state change.
        swipeRefreshLayout?.isRefreshing = false
    }

    companion object {

        /**
         * Argument keys shared by newInstance and onCreate.
         */
        private const val KEY_OOI_ID = "ooi_id"
        private const val KEY_OOI_TYPE = "ooi_type"
        private const val KEY_WEATHER_DAY = "weather_day"

        /**
         * Builds a fragment with the arguments onCreate needs. A weatherDay of -1 makes onCreate
         * throw, and an index past the forecast's days fails later in bindForecast.
         */
        fun newInstance(
            ooiId: String,
            moduleTitle: String?,
            ooiType: OoiType,
            weatherDay: Int
        ): WeatherDayFragment {
            val fragment = WeatherDayFragment()
            val args = Bundle()
            // Exactly one title key is set: the given title, or the id of the default weather
            // string when no title is given.
            if (moduleTitle != null) {
                args.putString("module_title", moduleTitle)
            } else {
                args.putInt("module_title_id", R.string.weather)
            }
            args.putString(KEY_OOI_ID, ooiId)
            args.putSerializable(KEY_OOI_TYPE, ooiType)
            args.putInt(KEY_WEATHER_DAY, weatherDay)
            fragment.arguments = args
            return fragment
        }
    }
}

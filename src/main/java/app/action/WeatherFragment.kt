/*
 * Shows a three-day weather teaser for one item, built in code as a ThreeColumnTeaserView.
 * onCreate reads the item id and type from the arguments and prepares the view model, density
 * helper and temperature formatter. onActivityCreated then observes the forecast and, for non-tour
 * types, a second lookup that supplies a city caption. showForecast fills the three columns, and
 * every click on the filled teaser opens the full weather module through reloadForecast.
 */
package app.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.consent.WeatherModuleFragment
import app.format.FormattedText
import app.format2.FormatterFactory
import app.format2.TemperatureFormatter
import com.zendelix.showcase.framework.BaseFragment
import app.units.DensityHelper
import app.viewmodel.WeatherViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ThreeColumnTeaserView
import de.geomobile.tourinfo.R

class WeatherFragment : BaseFragment() {

    private var ooiId: String? = null
    private var ooiType: OoiType = OoiType.OTHER

    private lateinit var viewModel: WeatherViewModel
    private var weatherView: ThreeColumnTeaserView? = null
    private var units: DensityHelper = DensityHelper.DEFAULT
    private lateinit var temperatureFormatter: TemperatureFormatter

    companion object {

        @JvmStatic
        fun newInstance(ooiId: String, ooiType: OoiType): WeatherFragment {
            return WeatherFragment().apply {
                arguments = Bundle().apply {
                    // These keys must match the ones read back in onCreate.
                    putString("ooi_id", ooiId)
                    putSerializable("ooi_type", ooiType)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiId = arguments?.getString("ooi_id")
        // The ooi_type argument must be present; if it is null, the cast to the non-null OoiType
        // throws.
        ooiType = arguments?.getSerializable("ooi_type") as OoiType

        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)
        // Screen density data that is passed to each icon load in showForecast.
        units = DensityHelper.fromResources(resources)
        temperatureFormatter = FormatterFactory.create(requireContext()).createTemperatureFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        weatherView = ThreeColumnTeaserView(requireContext()).apply {
            // The retry button shows the busy state and asks the view model to refresh, so the
            // active forecast observer receives the new result.
            setLoadingStateOnReloadClickListener {
                this@WeatherFragment.weatherView?.setProgressState(LoadingStateView.State.BUSY)
                viewModel.refresh()
            }
            setTitle(this@WeatherFragment.resources.getString(R.string.weather))
        }

        return weatherView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without an id nothing is loaded and the teaser stays in its initial state.
        ooiId?.let { id ->
            weatherView?.setProgressState(LoadingStateView.State.BUSY)

            viewModel.loadForecast(id).observe(lifecycleOwner, Observer { forecast ->
                if (forecast == null || forecast.days.size < 3) {
                    view?.visibility = View.GONE
                    weatherView?.setProgressState(LoadingStateView.State.ERRONEOUS)
                } else {
                    weatherView?.setProgressState(LoadingStateView.State.IDLE)
                    showForecast(forecast)

                    // Tours span several places, so only other types get a location caption
                    if (ooiType != OoiType.TOUR) {
                        // Looked up from the forecast's point, with a new observer registered for
                        // each successful forecast emission.
                        viewModel.loadLocationForecast(forecast.point).observe(lifecycleOwner, Observer { geoAddress ->
                            val city = geoAddress?.city
                            // A missing address or an empty city hides the caption instead of
                            // showing an empty text.
                            if (city.isNullOrEmpty()) {
                                weatherView?.setAdditionalTextOrHide(null)
                            } else {
                                weatherView?.setAdditionalTextOrHide(
                                    FormattedText.createFromResource(requireContext(), R.string.weather_for)
                                        .setValue(city)
                                        .build()
                                )
                            }
                        })
                    }
                }
            })
        }
    }

    private fun showForecast(forecast: WeatherForecast) {
        // Each of the first three days must carry a forecast, and each forecast a temperature, or
        // the !! calls here and below throw.
        val todayForecast = forecast.days[0].forecast!!
        val tomorrowForecast = forecast.days[1].forecast!!
        val dayAfterTomorrowForecast = forecast.days[2].forecast!!

        // The same call is made for each column, differing only in the target icon and the day's
        // forecast.
        WeatherIconHelper.loadIcon(
            requireContext(),
            weatherView?.firstIcon,
            forecast.iconBaseUrl,
            todayForecast,
            WeatherIconHelper.IconSize.NORMAL,
            units
        )

        WeatherIconHelper.loadIcon(
            requireContext(),
            weatherView?.secondIcon,
            forecast.iconBaseUrl,
            tomorrowForecast,
            WeatherIconHelper.IconSize.NORMAL,
            units
        )

        WeatherIconHelper.loadIcon(
            requireContext(),
            weatherView?.thirdIcon,
            forecast.iconBaseUrl,
            dayAfterTomorrowForecast,
            WeatherIconHelper.IconSize.NORMAL,
            units
        )

        weatherView?.setFirstColumn(resources.getString(R.string.today), WeatherIconHelper.formatTemperatureRange(requireContext(), todayForecast.temperature!!, temperatureFormatter, false)) {
            reloadForecast()
        }

        weatherView?.setSecondColumn(resources.getString(R.string.tomorrow), WeatherIconHelper.formatTemperatureRange(requireContext(), tomorrowForecast.temperature!!, temperatureFormatter, false)) {
            reloadForecast()
        }

        // Unlike the first two columns, the third takes its label from the forecast's own day
        // title.
        weatherView?.setThirdColumn(forecast.days[2].title, WeatherIconHelper.formatTemperatureRange(requireContext(), dayAfterTomorrowForecast.temperature!!, temperatureFormatter, false)) {
            reloadForecast()
        }

        weatherView?.setActionButton(resources.getString(R.string.forecast)) {
            reloadForecast()
        }

        // The columns, the action button and the view itself all lead to the same full weather
        // module.
        weatherView?.setOnClickListener { reloadForecast() }
    }

    private fun reloadForecast() {
        // Opens the weather module for this item's id and type; nothing happens when there is no
        // id.
        ooiId?.let { id ->
            hostApi.startWithTransitions(WeatherModuleFragment.newInstance(id, ooiType), null)
        }
    }
}

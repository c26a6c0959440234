/*
 * Shows a weather forecast for one OOI as swipeable day pages with a dot indicator. onCreate reads
 * the arguments written by newInstance. onCreateView then builds the pager adapter from them and
 * selects the requested day. The inner adapter creates a WeatherDayFragment for each position,
 * using the position as the day index.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.view.inflate.LayoutHolder
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

/**
 * A module showing the weather forecast for an OOI as swipeable pages, one page per day.
 */
class WeatherDayModule : MapModuleFragment() {

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null

    private var ooiId: String? = null
    private var ooiType: OoiType = OoiType.OTHER
    /**
     * Stays -1 when no weather_day argument was passed.
     */
    private var initialDay: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiId = arguments?.getString("ooi_id")
        // The non-null cast requires an ooi_type argument; without one it throws.
        ooiType = arguments?.getSerializable("ooi_type") as OoiType
        initialDay = arguments?.getInt("weather_day", -1) ?: -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = LayoutHolder.inflate(
            R.layout.fragment_weather_day_view_pager_module,
            inflater,
            container
        ).root

        setupToolbarWithDefaults(view?.findViewById<Toolbar>(R.id.toolbar))

        viewPager = view.findViewById(R.id.weather_day_view_pager)
        // Without an ooi_id no adapter is attached, and the pager shows no pages.
        ooiId?.let {
            viewPager?.adapter = WeatherDayPagerAdapter(
                childFragmentManager,
                it,
                ooiType,
            )
        }
        // ViewPager clamps the item into the adapter's range, so -1 selects page 0 and 12 selects
        // page 9.
        viewPager?.currentItem = initialDay

        tabLayout = view.findViewById(R.id.weather_day_view_pager_dots)
        // The true flag makes the dots rebuild when the pager's adapter changes.
        tabLayout?.setupWithViewPager(viewPager, true)

        return view.also {
            markInitialized(it)
        }
    }

    /**
     * FragmentStatePagerAdapter can destroy off-screen day fragments and keep only their saved
     * state, so getItem must be able to rebuild any page from its position.
     */
    inner class WeatherDayPagerAdapter(
        fragmentManager: FragmentManager,
        private val ooiId: String,
        private val ooiType: OoiType,
    ) : FragmentStatePagerAdapter(fragmentManager) {
        override fun getItem(position: Int): Fragment {
            return WeatherDayFragment.newInstance(ooiId, null, ooiType, position)
        }

        override fun getCount(): Int {
            // Fixed at 10 pages, positions 0 through 9, whatever data the OOI has.
            return 10
        }
    }

    companion object {

        /**
         * Factory method to create new instances of this fragment using the provided parameters.
         *
         * @param title The module title; if null, the weather forecast title is used.
         * @return A new instance of fragment [WeatherDayModule].
         */
        fun newInstance(ooiId: String, title: String?, ooiType: OoiType, weatherDay: Int): WeatherDayModule {
            val module = WeatherDayModule()

            module.arguments = Bundle().apply {
                // putString returns Unit, so the let result is non-null whenever title is set, and
                // the elvis falls back to the weather forecast title id only when title is null.
                title?.let { putString("module_title", it) }
                    ?: putInt("module_title_id", R.string.weather_forecast)

                putString("ooi_id", ooiId)
                putSerializable("ooi_type", ooiType)
                putInt("weather_day", weatherDay)
            }

            return module
        }
    }
}

/*
 * Shows the current-weather text of an ooi under a header. hasWeatherDescription lets callers
 * check first whether a non-empty weather description exists.
 */
package ooi.detail

import android.os.Bundle
import app.log.ViewHelpers
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import de.geomobile.tourinfo.R

class WeatherFragment : OoiDetailFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): WeatherFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.current_weather)
            }
            return WeatherFragment().apply {
                arguments = args
            }
        }

        @JvmStatic
        fun hasWeatherDescription(detailed: OoiDetailed): Boolean {
            // Returns false for null texts, a null description or an empty string.
            return !detailed.texts?.weatherDescription.isNullOrEmpty()
        }
    }

    override fun showDetailed(detailed: OoiDetailed) {
        // Nothing is added to the container when texts is null.
        detailed.texts?.let {
            ViewHelpers.addHeaderDescriptionOnly(requireContext(), container, R.string.current_weather, it.weatherDescription)
        }
    }

}

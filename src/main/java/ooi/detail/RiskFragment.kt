/*
 * Shows the current-risks text of an ooi under a header, followed by an ad view.
 * hasRiskDescription lets callers check in advance whether there is a non-empty risk description
 * to show.
 */
package ooi.detail

import android.os.Bundle
import app.log.ViewHelpers
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import de.geomobile.tourinfo.R

class RiskFragment : OoiDetailFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): RiskFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.currentRisks)
            }
            return RiskFragment().apply {
                arguments = args
            }
        }

        @JvmStatic
        fun hasRiskDescription(detailed: OoiDetailed): Boolean {
            // Returns false for null texts, a null description or an empty string.
            return !detailed.texts?.riskDescription.isNullOrEmpty()
        }
    }

    override fun showDetailed(detailed: OoiDetailed) {
        detailed.texts?.let {
            ViewHelpers.addHeaderDescriptionOnly(requireContext(), container, R.string.currentRisks, it.riskDescription)
        }
        // The ad view is added even when texts is null.
        ViewHelpers.addAdView(this, container, detailed)
    }
}

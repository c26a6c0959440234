/*
 * Builds the view from up to three texts of the detail, each under its own header in the
 * container. isApplicable tells whether any of these texts is present. newInstance sets the module
 * title to the directions string.
 */
package ooi.detail

import android.os.Bundle
import app.log.ViewHelpers
import app.log.hasText
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import de.geomobile.tourinfo.R

/**
 * The roadbook of a tour: its start, the directions and its destination, each under a header.
 */
class RoadbookFragment : OoiDetailFragment() {

    override fun showDetailed(detailed: OoiDetailed) {
        // Returns without touching any views once the fragment is detached or its state has been
        // saved.
        if (isDetached || isStateSaved) return
        val texts = detailed.texts ?: return
        // The container is cleared first, so a second call replaces the sections instead of
        // appending to them.
        container?.removeAllViews()
        texts.startingPoint?.let { ViewHelpers.addHeaderDescriptionOnly(requireContext(), container, R.string.tour_startingPoint, it) }
        texts.directions?.let { ViewHelpers.addHeaderDescriptionOnly(requireContext(), container, R.string.directions, it) }
        texts.destination?.let { ViewHelpers.addHeaderDescriptionOnly(requireContext(), container, R.string.tour_destination, it) }
    }

    companion object {
        @JvmStatic
        fun isApplicable(detailed: OoiDetailed): Boolean {
            val texts = detailed.texts ?: return false
            return hasText(texts.directions) || hasText(texts.startingPoint) || hasText(texts.destination)
        }

        @JvmStatic
        fun newInstance() = RoadbookFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.directions) }
        }
    }
}

/*
 * Adds up to four headed description blocks from an OoiDetailed to the fragment's container:
 * rooms, kitchen, wellness and surroundings, in that fixed order. The companion's isApplicable
 * decides whether the fragment has anything to show. newInstance creates the fragment with its
 * title resource in the arguments bundle.
 */
package ooi.detail

import android.os.Bundle
import app.extensions.isUnclassifiedPoi
import app.log.ViewHelpers.addHeaderDescriptionOnly
import app.log.hasText
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import de.geomobile.tourinfo.R

/**
 * Shows all kinds of descriptions/texts for Ooi.
 */
class DescriptionFragment : OoiDetailFragment() {

    override fun showDetailed(detailed: OoiDetailed) {
        // Abort if we are/were detached or the state was saved.
        val isStateSaved = isStateSaved
        // Returns before requireContext() is reached, because that call throws when no context is
        // attached, and before views are added after the state was saved.
        if (isDetached || isStateSaved) return

        // A null texts object adds nothing. Inside it, each null field is skipped on its own, so
        // the blocks that remain keep their relative order.
        detailed.texts?.let { texts ->
            // Description
            texts.roomsDescription
                ?.let { addHeaderDescriptionOnly(requireContext(), container, R.string.poi_roomsDescription, it) }

            texts.kitchenDescription
                ?.let { addHeaderDescriptionOnly(requireContext(), container, R.string.poi_kitchenDescription, it) }

            texts.wellnessDescription
                ?.let { addHeaderDescriptionOnly(requireContext(), container, R.string.poi_wellnessDescription, it) }

            texts.surroundingsDescription
                ?.let { addHeaderDescriptionOnly(requireContext(), container, R.string.poi_surroundingsDescription, it) }
        }
    }

    companion object {

        @JvmStatic
        fun isApplicable(detailed: OoiDetailed): Boolean {
            // Needs a classified POI, a non-null texts object and at least one of the four fields
            // passing hasText. The fields are checked in a different order than they are
            // displayed, but the OR makes that order irrelevant.
            return (!isUnclassifiedPoi(detailed)
                    && detailed.texts != null
                    && (hasText(detailed.texts?.surroundingsDescription) || hasText(detailed.texts?.wellnessDescription)
                    || hasText(detailed.texts?.roomsDescription) || hasText(
                detailed.texts?.kitchenDescription
            )))
        }

        @JvmStatic
        fun newInstance(): DescriptionFragment = DescriptionFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.description)
            }
        }
    }
}

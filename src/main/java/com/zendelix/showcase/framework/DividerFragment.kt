/*
 * Builds a spacer view from a DividerStyle passed as a parcelable argument: an outer FrameLayout
 * sized along one axis, optionally holding a coloured line. The marginTop field picks the
 * orientation, where 1 means a vertical divider. size sets the frame's thickness, lines sets the
 * thickness of the coloured line, marginStart sets its inset at both ends, and marginEnd sets its
 * gravity inside the frame. All dp values are turned into pixels through DimensionUtils.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.util.DimensionUtils

class DividerFragment : BaseFragment() {

    companion object {
        const val BUNDLE_DIVIDER_CONFIGURATION = "divider_configuration"

        @JvmStatic
        fun newInstance(dividerConfiguration: DividerStyle): DividerFragment {
            val fragment = DividerFragment()
            val arguments = Bundle()
            arguments.putParcelable(BUNDLE_DIVIDER_CONFIGURATION, dividerConfiguration)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var divider: FrameLayout? = null

        // With no arguments, no key or a null style, divider stays null and the fragment returns
        // no view.
        if (this.arguments != null && (this.arguments?.containsKey(BUNDLE_DIVIDER_CONFIGURATION) == true)) {
            val dividerConfiguration: DividerStyle? = this.arguments?.getParcelable(BUNDLE_DIVIDER_CONFIGURATION)

            if (dividerConfiguration != null) {
                divider = FrameLayout(requireContext())
                // Orientation 1: the divider spans the full height, its width is the configured size
                if (dividerConfiguration.marginTop == 1) {
                    divider.layoutParams = ViewGroup.LayoutParams(
                        DimensionUtils.dpToPx(requireContext(), dividerConfiguration.size),
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                } else {
                    // Any marginTop other than 1 gives a horizontal divider: full width and size
                    // dp tall.
                    divider.layoutParams = ViewGroup.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        DimensionUtils.dpToPx(requireContext(), dividerConfiguration.size)
                    )
                }
                // When isVisible is false the frame stays empty and acts as pure spacing of the
                // configured size.
                if (dividerConfiguration.isVisible) {
                    val color = View(context)
                    // color is a color resource id, resolved to an actual color through
                    // ContextCompat.
                    color.setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            dividerConfiguration.color
                        )
                    )
                    var layoutParams: FrameLayout.LayoutParams? = null
                    if (dividerConfiguration.marginTop == 1) {
                        layoutParams = FrameLayout.LayoutParams(
                            DimensionUtils.dpToPx(requireContext(), dividerConfiguration.lines),
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        // The inset applies to both ends along the divider's length, and only when
                        // it is positive, so a vertical line is shortened at the top and bottom.
                        if (dividerConfiguration.marginStart > 0) {
                            layoutParams.topMargin =
                                DimensionUtils.dpToPx(requireContext(), dividerConfiguration.marginStart)
                            layoutParams.bottomMargin =
                                DimensionUtils.dpToPx(requireContext(), dividerConfiguration.marginStart)
                        }
                    } else {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            DimensionUtils.dpToPx(requireContext(), dividerConfiguration.lines)
                        )
                        if (dividerConfiguration.marginStart > 0) {
                            layoutParams.leftMargin =
                                DimensionUtils.dpToPx(requireContext(), dividerConfiguration.marginStart)
                            layoutParams.rightMargin =
                                DimensionUtils.dpToPx(requireContext(), dividerConfiguration.marginStart)
                        }
                    }
                    // marginEnd is used as a Gravity value that places the line inside the frame,
                    // which matters when lines is smaller than size.
                    layoutParams.gravity = dividerConfiguration.marginEnd
                    divider.addView(color, layoutParams)
                }
            }
        }
        return divider
    }
}

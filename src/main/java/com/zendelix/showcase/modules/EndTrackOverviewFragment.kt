/*
 * Shows a bottom sheet summarising a finished track, with length, moving time, ascent and descent,
 * and two buttons that report the user's choice to a listener and then close the sheet.
 * newInstance must be used to create it: it copies the track's metrics and the sheet height limits
 * into the arguments, and onCreateView reads them back when it builds the view. Values missing
 * from a track are simply not stored, and the view then shows them as zero.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.dialog2.SheetDialogFragment
import app.format.DurationFormatter
import app.format2.FormatterFactory
import app.log.ViewHelpers
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import de.geomobile.tourinfo.R

class EndTrackOverviewFragment : SheetDialogFragment() {
    /**
     * These view references are set in onCreateView and stay null until then.
     */
    private var buttonLeft: StandardButton? = null
    private var buttonRight: StandardButton? = null
    private var quickFacts: ThreeColumnQuickFactsView? = null

    /**
     * Receives the button choices; if it is null a click only closes the sheet.
     */
    @BaseFragment.Delegate
    var listener: Listener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.createFromContext(R.layout.fragment_end_track_overview, inflater.context, container)

        // Sets the sheet toolbar's title to the short facts heading.
        ViewHelpers.initDialogToolbar(this, holder.findView(R.id.toolbar) as Toolbar?, getString(R.string.finish_tracking_title_shortfacts))

        buttonLeft = holder.findView(R.id.button_left) as StandardButton?
        buttonRight = holder.findView(R.id.button_right) as StandardButton?

        buttonLeft?.setOnClickListener(this::onLeftButtonClick)
        buttonRight?.setOnClickListener(this::onRightButtonClick)

        quickFacts = holder.findView(R.id.quick_facts) as ThreeColumnQuickFactsView?

        quickFacts?.hideThirdColumn()

        // Missing keys read as 0, so a track without metrics shows zero values instead of failing.
        val length: Int = arguments?.getInt("length") ?: 0
        val duration: Double = arguments?.getDouble("duration") ?: 0.0
        val ascent: Int = arguments?.getInt("ascent") ?: 0
        val descant: Int = arguments?.getInt("descant") ?: 0

        val formatterFactory = FormatterFactory.create(requireContext())
        val timeFormatter = formatterFactory.createTimeFormatter()
        val distanceFormatter = formatterFactory.createDistanceFormatter()

        // The first column stacks the distance above the moving time, each with its own icon.
        quickFacts?.addDoubleLineTextWithIcons(
            ThreeColumnQuickFactsView.Column.FIRST,
            R.drawable.ic_arrow_left_right_16dp,
            distanceFormatter.formatValue(length),
            null,
            false,
            R.drawable.ic_clock_moving_time_16dp,
            timeFormatter.formatTertiary(duration).formatDurationText(true),
            null,
            false,
            false
        )

        // The second column stacks ascent above descent, both formatted with the distance
        // formatter.
        quickFacts?.addDoubleLineTextWithIcons(
            ThreeColumnQuickFactsView.Column.SECOND,
            R.drawable.ic_caret_up,
            distanceFormatter.formatValue(ascent),
            null,
            false,
            R.drawable.ic_caret_down,
            distanceFormatter.formatValue(descant),
            null,
            false
        )

        return holder.root
    }

    /**
     * Both buttons tell the listener first and then dismiss, so the listener runs while the sheet
     * is still attached.
     */
    private fun onLeftButtonClick(view: View) {
        listener?.onPrimaryAction()

        dismiss()
    }

    private fun onRightButtonClick(view: View) {
        listener?.onSecondaryAction()

        dismiss()
    }

    interface Listener {
        fun onPrimaryAction()

        fun onSecondaryAction()
    }

    companion object {
        /**
         * Creates a new [EndTrackOverviewFragment] with the given [Track].
         */
        @JvmStatic
        fun newInstance(context: Context, track: Track?): EndTrackOverviewFragment {
            val args = Bundle()

            val displayMetrics = context.getResources().getDisplayMetrics()
            // Half the screen height rounded, e.g. 1920 px tall gives 960.
            val portrait = Math.rint((displayMetrics.heightPixels / 2f).toDouble()).toFloat().toInt()
            // The shorter screen side, e.g. 1080 x 1920 gives 1080, so the sheet fits in either
            // orientation.
            val landscape = Math.rint(Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels).toFloat().toDouble()).toFloat().toInt()

            args.putInt("max_height_portrait", portrait)
            args.putInt("max_height_landscape", landscape)

            // Each metric is stored only when the track and its nested values are present.
            track?.getMetrics()?.let { metrics ->
                args.putInt("length", metrics.length)
            }
            track?.getMetrics()?.getDuration()?.getMoving()?.let { moving ->
                args.putDouble("duration", moving)
            }
            track?.getMetrics()?.getElevation()?.let { elevation ->
                args.putInt("ascent", elevation.ascent)
            }
            // The track's descent is stored under the key "descant", which onCreateView reads.
            track?.getMetrics()?.getElevation()?.let { elevation ->
                args.putInt("descant", elevation.descent)
            }

            val f = EndTrackOverviewFragment()
            f.setArguments(args)
            return f
        }
    }
}

/*
 * Shows content-reach statistics for one ooi, identified by the "ooi_id" argument. onCreateView
 * prepares a date formatter and adds a LoadingStateView to the inherited container.
 * onActivityCreated then sets the loader to busy and observes viewModel.getContentReach for that
 * id. A non-null report is stored, the loader goes idle and ooiDetailed is applied again; a null
 * report shows the error state, whose reload button calls viewModel.refreshAll. showDetailed adds
 * rows only once both the report and the detail meta are present.
 */
package ooi.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.format2.FormatterFactory
import app.format2.TextFormatter
import app.log.ViewHelpers
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R

class ContentReachFragment : OoiDetailFragment() {

    companion object {
        @JvmStatic
        fun newInstance(id: String): ContentReachFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.statistics)
                putString("ooi_id", id)
            }
            return ContentReachFragment().apply {
                arguments = args
            }
        }

        /**
         * Returns true for a tour that has no PREMIUM label or whose meta reports user access, and
         * false for every other type; for example, a tour labelled PREMIUM with isUserAccess null
         * returns false.
         */
        @JvmStatic
        fun isPremiumTour(detailed: OoiDetailed): Boolean {
            if (detailed.type == OoiType.TOUR) {
                val hasPremiumAccess = !(detailed as Tour).hasLabel(Label.PREMIUM) || detailed.meta?.premium?.isUserAccess == true
                return hasPremiumAccess
            }
            return false
        }
    }

    private var loadingView: LoadingStateView? = null

    /**
     * Created in onCreateView and used only to format the creation timestamp.
     */
    private var dateFormatter: TextFormatter? = null

    /**
     * Latest report delivered to the observer; showReportDetails adds nothing while it is null.
     */
    private var report: ContentReachReport? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadingView?.setState(LoadingStateView.State.BUSY)

        // Without an id no observer is registered, so the loader stays in the busy state.
        val ooiId = arguments?.getString("ooi_id")
        val report = ooiId?.let { viewModel.getContentReach(it) }
        report?.observe(viewLifecycleOwner, {

            it?.let {
                loadingView?.setState(LoadingStateView.State.IDLE)
                // The report is stored before ooiDetailed is applied, because showReportDetails
                // returns early while report is null.
                this.report = it

                ooiDetailed?.apply(this)

            } ?: run {
                loadingView?.setState(LoadingStateView.State.ERRONEOUS)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        val formatterFactory = FormatterFactory.create(requireContext())
        dateFormatter = formatterFactory.createTextFormatter()

        val loadingView = LoadingStateView(requireContext())
        // The top padding is the activity vertical margin dimension, truncated from a float pixel
        // value to Int.
        loadingView.setPaddingRelative(0, loadingView.resources.getDimension(R.dimen.activity_vertical_margin).toInt(), 0, 0)
        loadingView.setOnReloadClickListener { viewModel.refreshAll() }
        addViewToContainer(loadingView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        this.loadingView = loadingView

        return view
    }

    /**
     * Ignores the passed object and reads the report and ooiDetailed fields instead, so a call
     * that comes before the report arrives adds nothing.
     */
    override fun showDetailed(detailed: OoiDetailed) {
        showReportDetails()
    }

    /**
     * Adds the creation date, the non-zero reach counts and the ranking to the [container].
     */
    private fun showReportDetails() {
        // Both guards must pass: a missing report or missing meta leaves the container unchanged.
        val report = this.report ?: return
        val meta = ooiDetailed?.meta ?: return

        // The creation timestamp is formatted with flag value 131092; without a formatter, the row
        // shows an empty string.
        ViewHelpers.addValueButtonRes(requireContext(), container, R.string.cr_createdAt, dateFormatter?.formatText(meta.timestamp.createdAt)?.formatWithFlags(131092) ?: "")

        // Counts of zero or less are skipped; for example, teasers 0 and details 12 yield only the
        // details row.
        report.reaches?.let { reaches ->
            if (reaches.teasers > 0) ViewHelpers.addValueButtonRes(requireContext(), container, R.string.cr_teasers, reaches.teasers.toString())
            if (reaches.details > 0) ViewHelpers.addValueButtonRes(requireContext(), container, R.string.cr_details, reaches.details.toString())
            if (reaches.actions > 0) ViewHelpers.addValueButtonRes(requireContext(), container, R.string.actions, reaches.actions.toString())
            if (reaches.downloads > 0) ViewHelpers.addValueButtonRes(requireContext(), container, R.string.print_and_download, reaches.downloads.toString())
        }

        // The ranking row is always added last when the guards pass, with a gray background color
        // resource.
        ViewHelpers.addValueButtonRes(requireContext(), container, R.string.oaRanking, meta.ranking.toString(), R.color.oa_gray_background)
    }

}

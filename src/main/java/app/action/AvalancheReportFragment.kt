/*
 * Loads avalanche reports for a list of ids taken from the fragment arguments through
 * AvalancheReportViewModel and shows them in a ThreeColumnTeaserView that the fragment builds
 * itself. onCreate reads the ids and sets up the view model and date formatter, onCreateView
 * builds the teaser view, and onActivityCreated then observes the loaded list against the view
 * lifecycle. A null list puts the view into an error state, whose reload listener sets it busy and
 * asks the view model to refresh. A non-null list is scanned for the report with the highest
 * danger level, and that report's current entry and two history entries fill the three columns.
 * Every column and the action button open the avalanche report module for the same ids.
 */
package app.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import app.util.dpToPx
import app.extensions.mostSevereDanger
import app.extensions.recentDanger
import app.format.TimeFormatter
import app.format2.FormatterFactory
import app.format2.TextFormatter
import app.image.ImageRequests
import com.zendelix.showcase.framework.BaseFragment
import app.viewmodel.AvalancheReportViewModel
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ThreeColumnTeaserView
import com.zendelix.showcase.modules.AvalancheReportModuleFragment
import de.geomobile.tourinfo.R

/**
 * Shows the avalanche report with the highest danger level together with its two previous reports.
 *
 * @see [AvalancheReportViewModel]
 */
class AvalancheReportFragment : BaseFragment() {

    private lateinit var viewModel: AvalancheReportViewModel

    /**
     * Null when the fragment was created without the id-list argument; then nothing is loaded and
     * reload does nothing.
     */
    private var ooiIds: ArrayList<String>? = null

    /**
     * Created in onCreateView; every later call goes through a safe call, so updates are skipped
     * while it is null.
     */
    private var loadingView: ThreeColumnTeaserView? = null

    private lateinit var dateFormatter: TextFormatter

    /** Opens the avalanche report module for these reports. */
    private fun reload() {
        this.ooiIds?.let {
            hostApi.startWithTransitions(AvalancheReportModuleFragment.newInstance(it), null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiIds = arguments?.getStringArrayList(PARAM_OOI_ID_LIST)
        viewModel = ViewModelProvider(this).get(AvalancheReportViewModel::class.java)

        dateFormatter = FormatterFactory.create(requireContext())
                .createTextFormatter()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A refreshed result from viewModel.refresh() arrives through this same observer, which is
        // tied to the view's lifecycle rather than the fragment's.
        ooiIds?.let { ids ->
            viewModel.loadReports(ids).observe(viewLifecycleOwner) { reports ->
                handleReports(reports)
            }
        }
    }

    private fun handleReports(reports: List<AvalancheReport>?) {
        // A null list is the failure signal; an empty list still counts as success and just draws
        // nothing.
        if (reports != null) {
            loadingView?.setProgressState(LoadingStateView.State.IDLE)
            showAvalancheReports(reports)
        } else {
            loadingView?.setProgressState(LoadingStateView.State.ERRONEOUS)
        }
    }

    private fun showAvalancheReports(reports: List<AvalancheReport>?) {
        if (reports == null) return

        // Picks the first report with the highest danger level above zero
        var maxLevel = 0
        var report: AvalancheReport? = null
        // Reports without a recent danger are skipped, and the strict comparison keeps the first
        // of equally severe reports. With levels 2, 3, 3 the second report wins. If every level is
        // 0, no report is chosen and the view stays unchanged.
        for (candidate in reports) {
            val danger = candidate.recentDanger ?: continue
            // The report's level is the higher of its two bands, so bottom 2 and top 3 count as 3.
            val level = maxOf(danger.dangerLevels.bottom, danger.dangerLevels.top)
            if (level > maxLevel) {
                report = candidate
                maxLevel = level
            }
        }

        report?.let {
            val newReport = it.report
            // History index 0 fills the middle column and index 1 the first, and the current
            // report goes in the third. A missing history entry leaves its icon and column unset.
            val oldReport1 = it.history.getOrNull(0)
            val oldReport2 = it.history.getOrNull(1)

            showDangerIcon(loadingView?.firstIcon, oldReport2)
            showDangerIcon(loadingView?.secondIcon, oldReport1)
            showDangerIcon(loadingView?.thirdIcon, newReport)

            oldReport2?.let { view ->
                loadingView?.setFirstColumn(
                        formatShortDate(view.valid!!.createdAt),
                        formatFullDate(view.valid!!.createdAt)
                ) { onReloadClicked() }
            }

            oldReport1?.let { view ->
                loadingView?.setSecondColumn(
                        formatShortDate(view.valid!!.createdAt),
                        formatFullDate(view.valid!!.createdAt)
                ) { onReloadClicked() }
            }

            newReport.let { view ->
                loadingView?.setThirdColumn(
                        formatShortDate(view.valid!!.createdAt),
                        formatFullDate(view.valid!!.createdAt)
                ) { onReloadClicked() }
            }

            loadingView?.setActionButton(
                    resources.getString(R.string.avalancheReport)
            ) { onReloadClicked() }
        }
    }

    /**
     * Both date helpers parse the same createdAt string with dateFormatter and differ only in the
     * flag value passed to formatWithFlags.
     */
    private fun formatFullDate(createdAt: String): String {
        val date = dateFormatter.formatText(createdAt)
        return date.formatWithFlags(131092)
    }

    private fun formatShortDate(createdAt: String): String {
        val date = dateFormatter.formatText(createdAt)
        return date.formatWithFlags(2)
    }

    private fun showDangerIcon(target: ImageView?, avalancheReport: Report?) {
        target ?: return

        // With no report or no danger data, the method returns before touching the view, so the
        // icon keeps whatever it showed before.
        val dangerLevels = avalancheReport?.mostSevereDanger()?.dangerLevels ?: return
        val description = DangerLevelText.describe(requireContext(), dangerLevels)
        target.contentDescription = description

        // Icons that carry an altitude get a fixed height of 60 dp before the image is loaded.
        if (dangerLevels.altitude != null) {
            target.layoutParams.height = requireContext().dpToPx(60f)
        }

        ImageRequests.avalancheIconRequest(
                context,
                OAGlide.with(this),
                dangerLevels.bottom,
                dangerLevels.top,
                dangerLevels.altitude
        ).into(target)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        loadingView = ThreeColumnTeaserView(requireContext()).also { v ->
            v.setLoadingStateOnReloadClickListener {
                loadingView?.setProgressState(LoadingStateView.State.BUSY)
                viewModel.refresh()
            }
            v.setAdditionalTextOrHide(null)
            v.setTitle(resources.getString(R.string.avalancheReport))
        }

        return loadingView
    }

    private fun onReloadClicked() {
        reload()
    }

    companion object FACTORY {

        private const val PARAM_OOI_ID_LIST = "ooi_id_list"

        /**
         * Creates a new instance showing the reports with the given [reportIds].
         */
        @JvmStatic
        fun newInstance(reportIds: ArrayList<String>): AvalancheReportFragment {
            val fragment = AvalancheReportFragment()
            fragment.arguments = Bundle().apply {
                putStringArrayList(PARAM_OOI_ID_LIST, reportIds)
            }
            return fragment
        }
    }

}

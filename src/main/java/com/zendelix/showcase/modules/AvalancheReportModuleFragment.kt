package com.zendelix.showcase.modules

import app.pages.ListPageFactory
import app.ui.decoration.SnippetListFragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

/**
 * Opens avalanche reports: one report opens its detail page, several a list of them.
 */
object AvalancheReportModuleFragment {

    @JvmStatic
    fun newInstance(reportIds: List<String>): MapModuleFragment =
        if (reportIds.size == 1) {
            OoiDetailsFragment.newInstanceForId(reportIds[0], OoiType.AVALANCHE_REPORT)
        } else {
            ListPageFactory.createPage(R.string.avalancheReport, SnippetListFragment.newBuilder().setIdListSource(reportIds))
        }
}

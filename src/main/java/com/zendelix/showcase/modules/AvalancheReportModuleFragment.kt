package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.pages.ListPageFactory
import app.ui.decoration.SnippetListFragment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R
import ooi.detail.AvalancheLegendFragment

/**
 * The avalanche reports' page: their list, whose rows open a report's detail page, and the legend in the toolbar.
 */
class AvalancheReportModuleFragment : ListPageFactory.ListPage() {

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        hostApi.startWithTransitions(OoiDetailsFragment.newInstanceForSnippetDefault(snippet), null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        super.onCreateView(inflater, container, savedInstanceState).also { view ->
            view.findViewById<Toolbar>(R.id.toolbar).menu.add(R.string.legend)
                .setOnMenuItemClickListener { showDialog(AvalancheLegendFragment.newInstance(), null); true }
        }

    companion object {
        @JvmStatic
        fun newInstance(reportIds: List<String>): MapModuleFragment = AvalancheReportModuleFragment().apply {
            arguments = ListPageFactory.createPage(R.string.avalancheReport, SnippetListFragment.newBuilder().setIdListSource(reportIds)).arguments
        }
    }
}

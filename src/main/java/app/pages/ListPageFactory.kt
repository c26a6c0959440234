/*
 * Wraps a SnippetListFragment's arguments in a ListPage. createPage stores the title resource and
 * the list's whole arguments Bundle. When its view is first created, ListPage rebuilds the list
 * fragment from that Bundle as a child. ListPage also implements the click listener and opens
 * tapped snippets with tracking.
 */
package app.pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import app.menu.OoiNavigation
import app.ui.decoration.SnippetListFragment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

/**
 * Builds a page that shows one list of contents under a toolbar with the given title.
 */
object ListPageFactory {

    /**
     * The builder is built only to get its arguments; the resulting fragment is then discarded.
     */
    @JvmStatic
    fun createPage(@StringRes titleResId: Int, builder: SnippetListFragment.SnippetListBuilder): MapModuleFragment =
        createPage(titleResId, builder.build())

    @JvmStatic
    fun createPage(@StringRes titleResId: Int, listFragment: SnippetListFragment): MapModuleFragment =
        ListPage().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", titleResId)
                // Only the arguments travel, not the fragment instance, so a fresh list fragment
                // is made from them later.
                putBundle(ARG_LIST_ARGUMENTS, listFragment.arguments)
            }
        }

    private const val ARG_LIST_ARGUMENTS = "list_arguments"

    open class ListPage : MapModuleFragment(), SnippetListFragment.SnippetClickListener {

        override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
            OoiNavigation.openSnippetWithTracking(fragment, snippet)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.fragment_list_page, container, false)
            setupToolbar(view.findViewById<Toolbar>(R.id.toolbar))
            // After recreation the child fragment manager already holds the list, so no second
            // copy is added.
            if (childFragmentManager.findFragmentById(R.id.fragment_container_list) == null) {
                // requireArguments throws if this page was created without arguments, as only
                // createPage sets them.
                val list = SnippetListFragment().apply { arguments = this@ListPage.requireArguments().getBundle(ARG_LIST_ARGUMENTS) }
                childFragmentManager.beginTransaction().add(R.id.fragment_container_list, list).commit()
            }
            markInitialized(view)
            return view
        }
    }
}

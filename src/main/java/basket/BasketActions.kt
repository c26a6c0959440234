/*
 * Dialog that lists the user's baskets for the content ids given to createBookmarkDialog, checking
 * those that already hold every id. The view model loads the baskets and reports states. A loaded
 * list fills the ListView. A stored bookmark, from a basket tap or the new-list button, reaches
 * the listener with the ids of the baskets that now hold all the content, and then the dialog
 * closes.
 */
package basket

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.dialog2.BaseDialogFragment
import app.viewmodel.BasketActionsViewModel
import app.viewmodel.BasketActionsViewModel.BasketStatus
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R

/**
 * Bookmarks contents: lists the user's lists (baskets), checked where they hold them all; a tap puts
 * them in or takes them out, and "new list" creates a list with the typed title that holds it.
 */
class BasketActions : BaseDialogFragment() {

    interface BasketListener {
        fun onAddedToBasket(actions: BasketActions, snippet: BasketSnippet?, basketIds: Set<String>)
    }

    @BaseFragment.Delegate
    var listener: BasketListener? = null

    private lateinit var viewModel: BasketActionsViewModel
    private lateinit var listView: ListView
    private var baskets: List<BasketSnippet> = emptyList()

    /**
     * Read from the arguments on each use; the !! throws when the fragment was not made by
     * createBookmarkDialog.
     */
    private val ooiIds: List<String> get() = requireArguments().getStringArrayList(ARG_OOI_IDS)!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Scoped to this fragment, so loaded state outlives a configuration change.
        viewModel = ViewModelProvider(this).get(BasketActionsViewModel::class.java)
        listView = ListView(requireContext()).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            // A tap passes the basket's id with no title, while the new-list button passes a title
            // with no id.
            setOnItemClickListener { _, _, position, _ -> viewModel.bookmark(baskets[position].id, null, ooiIds) }
        }
        val titleInput = EditText(requireContext()).apply { setHint(R.string.newList) }
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 lets the list fill whatever space the title field leaves.
            addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(titleInput)
        }
        viewModel.getBasketState().observe(this) { state ->
            when (state.state) {
                BasketStatus.LOADED_BASKETS -> showBaskets(state.data?.snippets.orEmpty())
                BasketStatus.BOOKMARKED -> {
                    val basket = state.data?.basket
                    // Ids of listed baskets holding every content id, plus the stored basket's id
                    // if it holds them too. For example, with basket A holding all of them and a
                    // new list C, the set is {A, C}, and a repeated id collapses in the set.
                    listener?.onAddedToBasket(this, basket, containingIds() + listOfNotNull(basket?.id).filter { contains(it) })
                    // Allowing state loss keeps a result that arrives after the state was saved
                    // from throwing.
                    dismissAllowingStateLoss()
                }
                else -> Unit
            }
        }
        // The positive button is built with no listener and gets its own in the show listener, so
        // the builder's default dismissing click never runs.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.button_title_bookmark)
            .setView(content)
            .setPositiveButton(R.string.newList, null)
            .setNegativeButton(R.string.cancel, null)
            .create().apply {
                // The positive button creates a list only with a title, and the dialog stays open
                // until the list is stored.
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val title = titleInput.text.toString().trim()
                        // Trimming first makes a blank title such as "  " do nothing.
                        if (title.isNotEmpty()) {
                            viewModel.bookmark(null, title, ooiIds)
                        }
                    }
                }
            }
    }

    private fun showBaskets(snippets: List<BasketSnippet>) {
        baskets = snippets
        // A basket without a title shows as an empty row.
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, snippets.map { it.title.orEmpty() })
        val ids = containingIds()
        // Checked states are set after the adapter, so they follow the new rows in the same order.
        snippets.forEachIndexed { index, basket -> listView.setItemChecked(index, basket.id in ids) }
    }

    /**
     * With no content ids, all() is true, so every basket counts as holding them.
     */
    private fun contains(basketId: String) = ooiIds.all { RepositoryManager.instance(requireContext()).baskets.isContainedIn(basketId, it) }

    private fun containingIds(): Set<String> = baskets.map { it.id }.filter { contains(it) }.toSet()

    companion object {
        private const val ARG_OOI_IDS = "ooi_ids"

        @JvmStatic
        fun createBookmarkDialog(ooiIds: List<String>) = BasketActions().apply {
            // Copied into an ArrayList because that is the type the Bundle stores.
            arguments = Bundle().apply { putStringArrayList(ARG_OOI_IDS, ArrayList(ooiIds)) }
        }
    }
}

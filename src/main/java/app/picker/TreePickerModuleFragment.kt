/*
 * Shows the user's snippets in a tree picker inside a map module, with an optional search toolbar,
 * and reports the chosen snippets to a listener. Builder writes the options into the fragment
 * arguments, and onCreate reads them back. onCreateView then builds the layout and attaches a
 * child TreePickerFragment. onActivityCreated feeds the view model's snippet list into that
 * picker, marking preselected ids. Each selection change is mapped from picker ids back to the
 * loaded snippets, and search text is passed on to the picker.
 */
package app.picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.extensions.isFragmentUsable
import de.geomobile.tourinfo.R
import app.view.inflate.LayoutHolder
import app.viewmodel.UserSnippetsViewModel
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.TreePickerFragment.Item
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.SearchToolbar

class TreePickerModuleFragment : MapModuleFragment(), SearchToolbar.Listener, TreePickerFragment.Listener {
    private lateinit var viewModel: UserSnippetsViewModel

    private var searchEnabled = true
    private var singleSelect = false
    private var autoCloseOnSingleSelect = false
    private var showAssumeButton = false
    private var hideSingleSelectionRadioButton = false
    /**
     * Snippet ids to mark as selected whenever items are built. It is assigned in onCreate and
     * read in the snippet observer, so onCreate must run before onActivityCreated.
     */
    private lateinit var preselectedItems: Set<String>

    private var searchToolbar: SearchToolbar? = null
    private var loadingStateView: LoadingStateView? = null
    private var treePicker: TreePickerFragment? = null
    /**
     * The last list the LiveData delivered. It is null before the first value and after a failed
     * load; in either case selection callbacks resolve to an empty list.
     */
    private var snippets: List<UserSnippet>? = null

    @BaseFragment.Delegate
    var listener: SelectionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(UserSnippetsViewModel::class.java)

        // These fallbacks match Builder's defaults, so missing arguments give search on and every
        // other option off.
        searchEnabled = arguments?.getBoolean(BUNDLE_SEARCH_ENABLED, true) ?: true
        singleSelect = arguments?.getBoolean(BUNDLE_SINGLE_SELECT, false) ?: false
        autoCloseOnSingleSelect = arguments?.getBoolean(BUNDLE_AUTO_CLOSE_ON_SINGLE_SELECT, false) ?: false
        showAssumeButton = arguments?.getBoolean(BUNDLE_SHOW_ASSUME_BUTTON, false) ?: false
        hideSingleSelectionRadioButton = arguments?.getBoolean(BUNDLE_HIDE_SINGLE_SELECTION_RADIO_BUTTON, false) ?: false
        preselectedItems = arguments?.getStringArray(BUNDLE_PRESELECTED_ITEMS)?.toSet() ?: setOf()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Both branches yield the holder that owns the root view and the coordinator that later
        // hosts the assume button. Both layouts must therefore contain container_module, toolbar
        // and loading_state.
        val (rootView, containerView) = if (searchEnabled) {
            val searchLayout = LayoutHolder.inflate(R.layout.fragment_container_search_module, inflater, container)
            searchToolbar = searchLayout.findView<SearchToolbar>(R.id.search_view)
            searchToolbar?.listener = this@TreePickerModuleFragment
            searchToolbar?.isArrowOnly = true
            searchToolbar?.hint = resources.getString(R.string.search)

            searchLayout to searchLayout.findView<CoordinatorLayout>(R.id.container_module)
        } else {
            val layout = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
            layout to layout.findView<CoordinatorLayout>(R.id.container_module)
        }

        val toolbar = rootView.findView<Toolbar>(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)

        loadingStateView = rootView.findView<LoadingStateView>(R.id.loading_state)

        // Reuse an existing picker, only create a new one while the fragment can still take transactions
        treePicker = childFragmentManager.findFragmentByTag(TREE_PICKER_FRAGMENT_TAG) as TreePickerFragment?
        if (treePicker == null && isFragmentUsable()) {
            // The first three flags come from the arguments; the last two are fixed.
            val picker = TreePickerFragment.newInstance(singleSelect, showAssumeButton, hideSingleSelectionRadioButton, false, true)
            treePicker = picker

            childFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, picker, TREE_PICKER_FRAGMENT_TAG)
                    .commit()
        }

        // The assume button only closes the module, because the listener has already been sent the
        // selection on every change.
        if (showAssumeButton) {
            inflater.inflate(R.layout.view_standard_action_button, containerView)

            containerView.findViewById<View>(R.id.standard_action_button).setOnClickListener { handleBack() }
        }

        val view = rootView.root
        markInitialized(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observer is bound to viewLifecycleOwner, so it is removed with the view and
        // registered again when the view is recreated.
        val liveData = viewModel.getUserSnippets()

        // Set busy before observing, so the spinner shows until the first value arrives.
        loadingStateView?.state = LoadingStateView.State.BUSY

        liveData.observe(viewLifecycleOwner, Observer<List<UserSnippet>> {
            this.snippets = it

            // A null list is treated as a failed load. Reload clears the picker, goes busy and
            // refreshes, and this same observer receives the result.
            if (it != null) {
                loadingStateView?.state = LoadingStateView.State.IDLE

                // Example: snippets with ids a and b and preselectedItems {b} give two items, with
                // only b selected. Preselection is reapplied after every reload.
                val items = buildItems(it, preselectedItems)

                treePicker?.setItems(items)
            } else {
                loadingStateView?.state = LoadingStateView.State.ERRONEOUS
                loadingStateView?.setMessage(requireContext().getString(R.string.action_try_reload))
                loadingStateView?.setOnReloadClickListener {

                    treePicker?.clearSelection()
                    loadingStateView?.state = LoadingStateView.State.BUSY
                    viewModel.refresh()
                }
            }
        })
    }

    override fun onItemSelectionChanged(item: Item, selected: Boolean, allSelectedItems: List<Item>) {
        // With auto-close on, the module closes first, but the listener below is still notified of
        // the new selection.
        if (singleSelect && autoCloseOnSingleSelect) {
            handleBack()
        }

        // The ids come from the picker's own selectedItems rather than the allSelectedItems
        // parameter. Items without an id are dropped.
        val selectedItemIds = treePicker?.selectedItems?.mapNotNull { it.id }?.toSet() ?: setOf()
        listener?.let {
            // Filtering keeps the snippet list's order. Example: selected ids {y} and snippets [x,
            // y, z] give [y]; an id with no matching snippet is ignored.
            val selectedSnippets = snippets?.filter {
                selectedItemIds.contains(it.id)
            } ?: listOf()

            it.onSelectionChanged(selectedSnippets)
        }
    }

    /**
     * No menu item is handled here.
     */
    override fun onMenuItemClick(item: MenuItem?) = false

    override fun onFocusChanged(hasFocus: Boolean) {
    }

    /**
     * Typing and submitting run the same search, so the tree filters live as the user types.
     */
    override fun onTextChanged(text: String?) {
        treePicker?.search(text)
    }

    override fun onSearchSubmitted(text: String?) {
        treePicker?.search(text)
    }

    override fun onClearClick() {
    }

    override fun onCloseClick() {
    }

    /**
     * The toolbar shows only its arrow, so the arrow acts as back.
     */
    override fun onBackClick() {
        handleBack()
    }

    override fun onSearchCancelled() {
    }

    /**
     * Collects module options and turns them into the argument bundle that onCreate reads.
     */
    class Builder {
        private var title: String = ""
        private var searchEnabled = true
        private var preselectedItems: Set<String>? = null

        private var singleSelect = false
        private var autoCloseOnSingleSelect = false
        private var showAssumeButton = false
        private var hideSingleSelectionRadioButton = false

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * A null set writes no key, and onCreate then falls back to an empty set.
         */
        fun setPreselectedItems(preselectedItems: Set<String>?) = apply {
            this.preselectedItems = preselectedItems
        }

        fun setSelectionOptions(singleSelect: Boolean, autoCloseOnSingleSelect: Boolean, hideSingleSelectionRadioButton: Boolean) = apply {
            this.singleSelect = singleSelect
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect
            this.hideSingleSelectionRadioButton = hideSingleSelectionRadioButton
        }

        fun setShowAssumeButton(showAssumeButton: Boolean) = apply {
            this.showAssumeButton = showAssumeButton
        }

        /**
         * This resets auto-close and radio-button hiding to false. Calling it after
         * setSelectionOptions undoes those two options, so the order of calls matters.
         */
        fun setSingleSelect(singleSelect: Boolean) = apply {
            setSelectionOptions(singleSelect, false, false)
        }

        /**
         * Every option is always written except the preselected ids, which are written only when
         * set.
         */
        fun toBundle(): Bundle {
            val bundle = Bundle()

            bundle.putString(BUNDLE_TITLE, title)
            bundle.putBoolean(BUNDLE_SEARCH_ENABLED, searchEnabled)

            preselectedItems?.let {
                bundle.putStringArray(BUNDLE_PRESELECTED_ITEMS, it.toTypedArray())
            }

            bundle.putBoolean(BUNDLE_SINGLE_SELECT, singleSelect)
            bundle.putBoolean(BUNDLE_AUTO_CLOSE_ON_SINGLE_SELECT, autoCloseOnSingleSelect)
            bundle.putBoolean(BUNDLE_SHOW_ASSUME_BUTTON, showAssumeButton)
            bundle.putBoolean(BUNDLE_HIDE_SINGLE_SELECTION_RADIO_BUTTON, hideSingleSelectionRadioButton)

            return bundle
        }

        fun build(): TreePickerModuleFragment {
            val mapModule = TreePickerModuleFragment()

            // The options travel as arguments, so they are available again in onCreate when the
            // fragment is recreated.
            mapModule.arguments = this.toBundle()

            return mapModule
        }
    }

    companion object {
        /**
         * The picker is found again by this tag after recreation, so no other child fragment may
         * use it.
         */
        private const val TREE_PICKER_FRAGMENT_TAG = "tree_picker_fragment"
        private const val BUNDLE_TITLE = "module_title"
        private const val BUNDLE_SINGLE_SELECT = "single_select"
        private const val BUNDLE_PRESELECTED_ITEMS = "preselected_items"
        private const val BUNDLE_AUTO_CLOSE_ON_SINGLE_SELECT = "auto_close_on_single_select"
        private const val BUNDLE_SHOW_ASSUME_BUTTON = "show_assume_button"
        private const val BUNDLE_HIDE_SINGLE_SELECTION_RADIO_BUTTON = "hide_single_selection_radio_button"

        private const val BUNDLE_SEARCH_ENABLED = "search_enabled"

        fun newBuilder() = Builder()

        /**
         * Builds one item per snippet, in list order, with the snippet's title and id. The
         * remaining constructor values are fixed. An empty list gives no items.
         */
        fun buildItems(userSnippets: List<UserSnippet>, preselectedItems: Set<String>): List<Item> {
            return userSnippets.map { userSnippet ->
                Item(userSnippet.title, userSnippet.id, null, -1, null).also {
                    it.selected = preselectedItems.contains(userSnippet.id)
                }
            }
        }
    }

    /**
     * Receives the whole current selection on every change, not just the item that changed.
     */
    interface SelectionListener {
        fun onSelectionChanged(selectedSnippets: List<UserSnippet>)
    }
}

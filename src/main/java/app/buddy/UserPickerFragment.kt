/*
 * Screen for picking users. Text typed in the SearchToolbar goes to UserSuggestViewModel.search.
 * The model's suggestions fill a UserPickerAdapter under one "results" header, and its loading
 * flag drives the toolbar's progress indicator. Ids passed to newInstance reach the adapter as
 * excluded ids, along with a hint string resource. Voice search starts speech recognition, and its
 * first non-blank result is written back into the toolbar. Done publishes the adapter's selected
 * ids as a fragment result and navigates back.
 */
package app.buddy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.view.inflate.LayoutHolder
import app.viewmodel.UserSuggestViewModel
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R

/**
 * Keys shared by newInstance, which writes them, and onCreate/onCreateView, which read them.
 */
private const val ARG_EXISTING_USER_LIST = "existing_users"
private const val ARG_EXISTING_USER_LIST_SELECTED_HINT = "existing_user_selected_hint"

class UserPickerFragment : MapModuleFragment(), SearchToolbar.Listener {

    private lateinit var viewModel: UserSuggestViewModel

    private var searchToolbar: SearchToolbar? = null

    private var suggestionList: RecyclerView? = null
    private var doneButton: StandardButton? = null

    private var adapter: UserPickerAdapter? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Stays null without arguments; if arguments exist but lack the key, Bundle.getInt yields 0.
     */
    private var selectedUserHint: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the model and its LiveData outlive view recreation.
        viewModel = ViewModelProvider(this).get(UserSuggestViewModel::class.java)
        selectedUserHint = arguments?.getInt(ARG_EXISTING_USER_LIST_SELECTED_HINT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsFacade.trackFragment(null, this)
        return LayoutHolder.inflate(R.layout.fragment_user_picker, inflater, container).let {

            searchToolbar = it.findView<SearchToolbar?>(R.id.search_view)
            searchToolbar?.let { toolbar ->
                toolbar.setListener(this)
                toolbar.setArrowOnly(true)
                toolbar.initialize()
            }

            doneButton = it.findView<StandardButton?>(R.id.done_button)
            doneButton?.setOnClickListener(this::onDoneClicked)

            suggestionList = it.findView<RecyclerView?>(R.id.suggestion_list)
            adapter = UserPickerAdapter(this)

            // A missing list becomes empty, so no ids are excluded.
            val existingUserList = arguments?.getStringArrayList(ARG_EXISTING_USER_LIST)?.toList() ?: emptyList()
            adapter?.setExcludedIds(existingUserList)
            adapter?.setErrorMessageRes(selectedUserHint)

            suggestionList?.adapter = adapter

            val view = it.root
            markInitialized(view)
            view
        }
    }

    private fun onDoneClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        setFragmentResult(
                "user_picker_fragment_selected_user_ids",
                Bundle().apply {
                    // An absent adapter yields an empty array; the receiver must listen for these
                    // same request and bundle keys.
                    putStringArray("selected_user_ids", adapter?.getSelectedIds()?.toTypedArray() ?: emptyArray())
                }
        )
        // Navigates away only after the result is set, so the listener receives it.
        handleBack()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registered here because the adapter is created in onCreateView, which runs earlier. A
        // null or empty result clears the list; otherwise the suggestions get one header at
        // position 0 labelled with the results string.
        viewModel.suggestions.observe(lifecycleOwner) { suggestions ->
            when {
                suggestions.isNullOrEmpty() -> adapter?.clearSuggestions()
                else -> adapter?.setSuggestions(suggestions, mapOf(0 to getString(R.string.results)))
            }

            // Rebuilt after each update because the header decoration is created from the
            // adapter's current contents.
            updateItemDecoration()
        }

        viewModel.loading.observe(lifecycleOwner) {
            searchToolbar?.setProgressVisible(it)
        }
    }

    private fun updateItemDecoration() {
        // Removes the previous decoration first so decorations do not pile up on each update.
        itemDecoration?.let { suggestionList?.removeItemDecoration(it) }
        adapter?.createHeaderDecoration(requireContext())?.let { decoration ->
            itemDecoration = decoration
            suggestionList?.addItemDecoration(decoration)
        }
    }

    override fun onSearchSubmitted(s: String?) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 20 must match the one passed to startActivityForResult in
        // onVoiceSearchClicked.
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.let { results ->
                results.firstOrNull()?.takeIf { !it.isBlank() }?.let { searchWord ->
                    handler.post(Runnable { searchFor(searchWord) })
                }
            }
        }
    }

    override fun onSearchBlankChanged(isSearchBlank: Boolean) {

    }

    override fun onSearchCleared() {

    }

    override fun onVoiceSearchClicked() {
        // Start voice rec
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PROMPT, requireContext().resources.getString(R.string.talk_now))
            // Asks for a single result, since only the first is ever used.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }.also { startActivityForResult(it, 20) }
    }

    override fun onBackRequested() {
        // Back requests that arrive while the fragment is not resumed are ignored.
        if (isResumed) {
            handleBack()
        }
    }

    override fun onSearchTextChanged(s: String?) {
        // Every text change starts a search; null text is skipped.
        s?.let(viewModel::search)
    }

    override fun onArrowClicked() {
        handleBack()
    }

    private fun searchFor(searchWord: String) {
        searchToolbar?.setSearchText(searchWord, true)
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // Returning false leaves every menu item unhandled by this fragment.
        return false
    }

    companion object UserPickerFactory {

        @JvmStatic
        fun newInstance(alreadyExistingUserIds: List<String>, selectedByHintRes: Int): UserPickerFragment =
                UserPickerFragment()
                        .apply {
                            arguments = Bundle().apply {
                                // Also supplies the heading resource under "module_title_id"
                                // alongside the picker's own arguments.
                                putInt("module_title_id", R.string.pelvanix_people_picker_heading)
                                putStringArrayList(ARG_EXISTING_USER_LIST, ArrayList(alreadyExistingUserIds))
                                putInt(ARG_EXISTING_USER_LIST_SELECTED_HINT, selectedByHintRes)
                            }
                        }
    }

}

/*
 * Shows the signed-in user's logon organizations in a searchable list and makes the tapped one the
 * active organization. onCreateView sets up the toolbar and list before onActivityCreated starts
 * observing the user from UserProfileViewModel. Each emission rebuilds the UserGroupAdapter around
 * the currently stored active organization and reattaches its decoration, while a null user closes
 * the screen. Typed, submitted or spoken search text goes to the adapter's filter. Selecting a
 * group stores its id as a sync setting, broadcasts a user-profile update, forces a profile sync
 * and navigates back.
 */
package app.ui.usergroup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.extensions.findLogonOrganization
import app.menu.OoiNavigation
import app.navigation.UserGroupAdapter
import app.view.inflate.LayoutHolder
import app.viewmodel.UserProfileViewModel
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.SearchToolbar
import de.geomobile.tourinfo.R
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Module to change the current User Logon Organization
 */
class UserGroupChangeFragment : MapModuleFragment(), SearchToolbar.Listener, UserGroupAdapter.SelectionListener {

    private var searchToolbar: SearchToolbar? = null

    private var recyclerView: RecyclerView? = null

    private var itemDecoration: RecyclerView.ItemDecoration? = null

    /**
     * Created only once a user with organizations arrives; search callbacks before that do
     * nothing.
     */
    private var adapter: UserGroupAdapter? = null

    // region Module

    companion object {

        @JvmStatic
        fun newInstance(): UserGroupChangeFragment {
            // The only argument is the module title, passed as a string resource id.
            val args = Bundle()
            args.putInt("module_title_id", R.string.usergroup_change)
            val fragment = UserGroupChangeFragment()
            fragment.arguments = args
            return fragment
        }

    }

    // endregion

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every emission, null included, is handled by onUserChanged.
        UserProfileViewModel.userFor(this).observe(lifecycleOwner, Observer { user -> onUserChanged(user) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 13 is the request code of the voice search
        if (requestCode == 13 && resultCode == Activity.RESULT_OK && data != null) {
            // Only the first recognition result is used, and blank results leave the search field
            // untouched.
            val speechList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            speechList?.let {
                val searchWord: String? = it.firstOrNull()
                if (!searchWord.isNullOrBlank()) {
                    // Fill search text field asynchronously
                    handler.post { setSearchText(searchWord) }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to container, since the returned root is added by the
        // fragment framework.
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_user_group_module, inflater, container)

        searchToolbar = holder.findView(R.id.search_view)
        searchToolbar?.setListener(this)
        searchToolbar?.setArrowOnly(true)
        searchToolbar?.setHint(resources.getString(R.string.usergroup_search))

        recyclerView = holder.findView(R.id.recycler_view)

        return holder.root.also {
            markInitialized(it)
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return OoiNavigation.handleMenuItem(this, menuItem)
    }

    /**
     * Handle new speech from the [RecognizerIntent]
     *
     * @param searchWord
     */
    private fun setSearchText(searchWord: String) {
        searchToolbar?.setQuery(searchWord, true)
    }

    // region SelectionListener

    override
    fun onGroupSelected(userGroup: LogonOrganization) {
        val manager = RepositoryManager.instance(context)
        // The id is stored before the broadcast and the forced sync, so anything they trigger that
        // reads this setting sees the new organization.
        manager.set(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION, userGroup.id)

        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Repository.Broadcast.createUpdateIntentFor(Repository.Type.USER_PROFILE, "*"))
        manager.requestSync(SyncTrigger.FORCED, Repository.Type.USER_PROFILE)

        handleBack()
    }

    // endregion

    private fun onUserChanged(user: User?) {
        if (user == null) {
            // A null user closes the module through a posted call and leaves the list as it was.
            handler.post { moduleHost.closeScreen() }
            return
        }

        // When findLogonOrganization finds nothing for this id, the first of the user's
        // organizations is marked active instead.
        val activeOrganizationId = RepositoryManager.instance(context).get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION)
        // With no organizations the previous adapter, if any, stays in place.
        if (user.logonOrgs.isNotEmpty()) {
            val activeOrganization = user.findLogonOrganization(activeOrganizationId) ?: user.logonOrgs[0]
            adapter = UserGroupAdapter(OAGlide.with(this),
                    activeOrganization,
                    user.logonOrgs)
                    .apply {
                        listener = this@UserGroupChangeFragment
                    }
            recyclerView?.adapter = adapter
            updateItemDecoration()
        }
    }

    private fun updateItemDecoration() {
        // The last decoration is kept in itemDecoration so it can be passed to removeItemDecoration on the next
        // update; if createTabs returns null, the old reference remains.
        itemDecoration?.let { recyclerView?.removeItemDecoration(it) }

        // When createTabs returns null, the old decoration has still been removed and no new one
        // is attached.
        adapter?.createTabs(requireContext())?.let { it ->
            itemDecoration = it
            recyclerView?.addItemDecoration(it)
        }
    }

    // region SearchListener

    override
    fun onBackClick() {
        handleBack()
    }

    override
    fun onVoiceSearchClicked() {
        // Do a speech-search
        startVoiceSearch()
    }

    override
    fun onFocusChanged(isInputVisible: Boolean) {
    }

    override
    fun onSearchSubmitted(name: String) {
        // Submitting and typing filter the same way, so the list narrows as the user types and
        // submitting changes nothing further.
        adapter?.filter(name)
    }

    override
    fun onSearchTextChanged(currentName: String) {
        adapter?.filter(currentName)
    }

    override
    fun onSearchCleared() {
    }

    override
    fun onClose() {
    }

    private fun startVoiceSearch() {
        // Call the speech activity
        val voiceIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        val mLanguageTag = requireContext().resources.getString(R.string.talk_now)
        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, mLanguageTag)
        // One result is enough because onActivityResult reads only the first.
        voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // The spoken text comes back through onActivityResult under this same request code.
        startActivityForResult(voiceIntent, 13)
    }

    // endregion

}

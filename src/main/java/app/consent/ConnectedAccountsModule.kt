/*
 * Hosts the connected-accounts preference screen as a child fragment and swaps it for a busy
 * indicator while a community sync of the user profile is running. The sync listener is registered
 * in onResume and removed in onPause, so status changes only reach the module while it is resumed.
 * onCreateView reuses a child fragment that the child fragment manager restored, and adds a new
 * one only when none exists.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.extensions.isFragmentUsable
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.settings.ConnectedAccountsPreferenceFragment
import de.geomobile.tourinfo.R

class ConnectedAccountsModule : MapModuleFragment(), RepositoryManager.SyncStatusListener {

    /**
     * Null until onCreateView runs, so status changes before that leave no indicator to update.
     */
    private var loadingStateView: LoadingStateView? = null

    private var settingsFragment: ConnectedAccountsPreferenceFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_edit_user_preference_module,
            inflater,
            container,
        )

        setupToolbarWithDefaults(holder.findView<Toolbar>(de.geomobile.tourinfo.R.id.toolbar))

        loadingStateView = holder.findView(de.geomobile.tourinfo.R.id.loading_state)

        // Reuse the settings fragment if it already exists
        settingsFragment = childFragmentManager.findFragmentById(de.geomobile.tourinfo.R.id.fragment_container)
                as ConnectedAccountsPreferenceFragment?
        if (isFragmentUsable && settingsFragment == null) {
            settingsFragment = ConnectedAccountsPreferenceFragment.create()
            childFragmentManager.beginTransaction()
                .add(de.geomobile.tourinfo.R.id.fragment_container, settingsFragment!!)
                .commit()
        }

        return holder.root.also {
            // The module is marked initialized only after the toolbar, the indicator and the child
            // fragment are in place.
            markInitialized(it)
        }
    }

    override fun onPause() {
        super.onPause()
        RepositoryManager.instance(context).unregisterSyncStatusListener(this)
    }

    override fun onResume() {
        super.onResume()
        RepositoryManager.instance(context).registerSyncStatusListener(this)
    }

    override fun onStatusChanged(authority: SyncAuthority?, status: SyncStatus?) {
        // True only for the COMMUNITY authority with a running status that queried USER_PROFILE
        // but has not finished it. If USER_PROFILE is in both queried and done, the result is
        // false and the settings are shown again.
        val syncing: Boolean = (authority == SyncAuthority.COMMUNITY
                && status != null
                && (status.isRunning
                && status.queriedRepositories.contains(Repository.Type.USER_PROFILE)
                && !status.doneRepositories.contains(Repository.Type.USER_PROFILE)))

        if (syncing) {
            val fragment = childFragmentManager.findFragmentById(
                de.geomobile.tourinfo.R.id.fragment_container
            )
            // Without a child fragment, the loading state is left unchanged as well.
            if (fragment == null) return

            // hide keeps the fragment and its state alive, so the matching show in the else branch
            // restores it as it was.
            childFragmentManager.beginTransaction().hide(fragment).commit()

            loadingStateView?.state = LoadingStateView.State.BUSY
        } else {
            val fragment = childFragmentManager.findFragmentById(
                de.geomobile.tourinfo.R.id.fragment_container
            )
            if (fragment == null) return

            childFragmentManager.beginTransaction().show(fragment).commit()

            loadingStateView?.state = LoadingStateView.State.IDLE
        }
    }

    companion object {

        /**
         * Factory method to create new instances of this fragment using the provided parameters.
         *
         * @return A new instance of fragment [ConnectedAccountsModule].
         */
        @JvmStatic
        fun newInstance(): ConnectedAccountsModule {
            val instance = ConnectedAccountsModule()

            instance.arguments = Bundle().apply {
                // The title goes in as a string resource id rather than as text.
                putInt("module_title_id", de.geomobile.tourinfo.R.string.community_connectedAccounts)
            }

            return instance
        }

    }
}

/*
 * Builds a settings screen of the user's connected accounts, each with a header, optional consent
 * switches and a connect or disconnect button, followed by a Google Health Connect section.
 * AccountViewModel supplies two LiveData streams, user data and connected accounts, and either one
 * can trigger populateAccounts, which clears and rebuilds the whole screen. Consent switch changes
 * produce an updated user that goes back through the view model. Connect and disconnect open the
 * account's page in AccountPageFragment, and when that page stops it posts a fragment result whose
 * listener reloads the view model. The view model is created in onCreate and must exist before
 * onActivityCreated starts observing it.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.WebViewModuleFragment
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.healthconnect.HealthConnectManager
import app.healthconnect.HealthConnectPermissions
import app.action.KnowledgePageFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.menu.OoiNavigation
import app.viewmodel.AccountViewModel

/**
 * Displays a list of the user's [ConnectedAccount]s and allows connecting and disconnecting them.
 */
class ConnectedAccountsPreferenceFragment : LoadingPreferenceFragment(), Observer<User?>, AlertDialogFragment.ButtonClickListener {
    /**
     * Assigned in onCreate, so any use before onCreate throws.
     */
    private lateinit var viewModel: AccountViewModel
    /**
     * Holds the latest non-null user from onChanged. populateAccounts reads its consent
     * attributes, so consent switches can only appear once a user has arrived.
     */
    private var user: User? = null
    private var connector: HealthConnectPermissions? = null
    /**
     * Keeps the running Health Connect coroutine so a later rebuild can cancel it before adding
     * the section again.
     */
    private var healthConnectJob: Job? = null

    override fun onChanged(user: User?) {
        if (user != null) {
            setLoading(false)
            this.user = user
            // The accounts may have arrived before the user. Rebuilding here adds the consent
            // switches that the earlier build could not show.
            viewModel.getConnectedAccounts().value?.let { populateAccounts(it.filterNotNull()) }
        }
        else {
            loadingView?.state = LoadingStateView.State.ERRONEOUS
            loadingView?.setMessage(getString(R.string.action_try_reload))
            // A reload goes through the view model, so a successful result comes back through this
            // observer and the accounts observer.
            loadingView?.setOnReloadClickListener { view: View? -> retryLoad() }
        }
    }

    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        // Only the disconnect confirmation is handled; clicks from any other dialog are ignored.
        when (dialog.tag) {
            DISCONNECT_DIALOG_TAG -> {
                dialog.dismiss()

                // The first tag is the button URL stored by showDisconnectDialog. Only the
                // positive button opens that page; the negative button just dismisses the dialog.
                dialog.tags?.firstOrNull()?.let { tag ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        (parentFragment as? BaseFragment)?.moduleHost?.startWithTransitions(AccountPageFragment().apply { arguments = bundleOf("url" to tag) }, null)
                    }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setLoading(true)

        val parentFragment = this.parentFragment as? BaseFragment
        // Registered through the parent fragment, so it only fires for results posted to the same
        // fragment manager. If the parent is not a BaseFragment, no listener is set and returning
        // from an account page does not reload.
        parentFragment?.setFragmentResultListener(REQUEST_KEY) { _, resultData ->
            if (resultData.getBoolean(KEY_RESULT)) {
                viewModel.reload()
            }
        }

        // Whichever of the two streams delivers last triggers the final full rebuild.
        viewModel.getAccountUserData().observe(preferenceLifecycleOwner, this)

        viewModel.getConnectedAccounts().observe(preferenceLifecycleOwner)
        {
            // A null list still clears the screen, leaving only the Health Connect section.
            populateAccounts(it?.filterNotNull())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this fragment.
        viewModel = ViewModelProvider(this).get(AccountViewModel::class.java)

        //create the permission manager
        val connector = HealthConnectPermissions().also { this.connector = it }
        // The launcher is registered here, before the fragment is started.
        connector.registerPermissionLauncher(this)
    }

    private fun addGoogleHealthConnect() {
        // Does nothing when the fragment is detached or the device does not support Health
        // Connect.
        val activity = activity ?: return
        if (!HealthConnectManager[activity].isSupportedOnDevice()) return
        // populateAccounts has already cleared the screen, so cancelling stops an earlier job from
        // adding a second copy of this section.
        healthConnectJob?.cancel()
        healthConnectJob = lifecycleScope.launch {

            val state = HealthConnectManager[activity].getAvailability()

            //check whether Health Connect is installed and any permission is granted
            val isHealthConnected = withContext(Dispatchers.Default) {
                // Counts as connected only when the app is installed and at least one permission
                // is granted. For example, installed with no grants shows Connect.
                state == HealthConnectManager.AvailabilityStatus.INSTALLED && HealthConnectPermissions.hasSomePermission(activity)
            }

            //Header with logo and info icon
            preferenceScreen.addPreference(ImagePreference(requireContext()).apply {
                isSelectable = false
                layoutResource = R.layout.preference_category_with_image
                isIconSpaceReserved = false
                title = "Google Health Connect"
                key = "health_connect"
                setLogoResource(R.drawable.google_health_connect)
                summary = getString(R.string.healthConnect_connect_message)

                setIconResource(R.drawable.ic_info_blue_gray_24dp)
                setClickListener { view -> openHealthConnectInfo(view) }
            })

            //connect or disconnect button
            preferenceScreen.addPreference(ButtonPreference(context).apply {
                isSelectable = false
                isIconSpaceReserved = false
                layoutResource = R.layout.preference_button_link
                title = if (isHealthConnected) getString(R.string.connectedAccounts_disconnect) else getString(R.string.connectedAccounts_connect)
                // The click handler uses the connection state and availability captured when the
                // button was built, not values read again at click time.
                setClickListener { view -> onConnectClicked(isHealthConnected, state, view) }
            })

            // The manage button is only added while connected.
            if (isHealthConnected) {
                preferenceScreen.addPreference(ButtonPreference(context).apply {
                    isSelectable = false
                    isIconSpaceReserved = false
                    layoutResource = R.layout.preference_button_link
                    title = getString(R.string.connectedAccounts_manage)
                    setClickListener { view -> openManageSettings(this, view) }
                })
            }
        }
    }

    /**
     * Rebuilds everything from scratch, including the Health Connect section appended at the end,
     * so repeated calls never stack old entries.
     */
    private fun populateAccounts(accounts: List<ConnectedAccount>?) {
        //Clear the screen and reset the divider
        preferenceScreen.removeAll()
        setDivider(null)

        //Create a connection card for each account
        accounts?.forEach { account ->
            //Header with image, title and description
            preferenceScreen.addPreference(ImagePreference(requireContext()).apply {
                isSelectable = false
                layoutResource = R.layout.preference_category_with_image
                isIconSpaceReserved = false
                title = account.title
                // The image id is passed as the image URL.
                setImageUrl(account.primaryImage.id)
                summary = account.description
                account.helpKey?.let {
                    //Only show the additional help icon if the helpKey is not null
                    setIconResource(R.drawable.ic_info_blue_gray_24dp)
                    setClickListener { view -> openAccountHelp(account, view) }
                }
            })

            //Consent attributes
            account.consentAttributesName?.let { consentAttributesName ->
                user?.consentAttributes?.find { it.name == consentAttributesName }?.let {
                    it.sections.forEach { section ->
                        // Section header
                        if (section.title != null) {
                            this.preferenceScreen.addPreference(createCategory(requireContext(),
                                    section.title,
                                    section.description))
                        }
                        section.options.forEach { option ->
                            // One category per option
                            val category = createCategory(requireContext(),
                                    title = option.title,
                                    summary = null).apply {
                                this@ConnectedAccountsPreferenceFragment.preferenceScreen.addPreference(this)
                            }
                            option.settings.forEach { setting ->
                                addConsentSwitch(requireContext(),
                                        setting = setting,
                                        summary = option.description,
                                        category)
                            }
                        }
                    }
                }
            }

            //connect or disconnect button
            preferenceScreen.addPreference(ButtonPreference(context).apply {
                isSelectable = false
                isIconSpaceReserved = false
                // Null when there is no active session.
                val personalToken = OAX(context).community().user().activeSession?.token
                var url = account.buttonUrl.toUri()
                // Adds the session token only if the URL has no non-blank token parameter and a
                // session exists. For example, a URL with query a=1 and token abc becomes
                // a=1&token=abc, while a URL that already carries token=xyz keeps it.
                if (url.getQueryParameter("token").isNullOrBlank() && personalToken != null) {
                    url = url.buildUpon().appendQueryParameter("token", personalToken).build()
                }
                // Both branches use the same URL. Connected accounts get the disconnect layout and
                // a confirmation dialog, and the others open the page directly.
                if (account.isConnected) {
                    layoutResource = R.layout.preference_disconnected_button_link
                    title = getString(R.string.connectedAccounts_disconnect)
                    setClickListener { view -> showDisconnectDialog(url, view) }
                }
                else {
                    layoutResource = R.layout.preference_button_link
                    title = getString(R.string.connectedAccounts_connect)
                    setClickListener { view -> openConnectAccount(url, view) }
                }
            })
        }
        // Runs after the account cards, so the Health Connect section lands below them once its
        // coroutine completes.
        addGoogleHealthConnect()
    }

    private fun createCategory(context: Context, title: String?, summary: String?): PreferenceCategory =
        PreferenceCategory(context).apply {
            this.title = title
            this.summary = summary
            // Not persisted; the server-held user is the source of these values.
            isPersistent = false
        }

    private fun addConsentSwitch(context: Context, setting: ConsentSetting, summary: String?, category: PreferenceCategory) {
        SwitchPreference(context).apply {
            isSelectable = true
            category.addPreference(this)
            key = setting.key
            // Falls back to the option description when the setting has no title.
            title = setting.title ?: summary
            isPersistent = false
            isChecked = setting.value
            // The listener's result comes from onConsentSettingChanged, which always returns true,
            // so the toggle is always accepted.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                onConsentSettingChanged(setting, preference, newValue)
            }
        }
    }

    private fun onConsentSettingChanged(
            setting: ConsentSetting,
            preference: Preference,
            newValue: Any?,
    ): Boolean {
        // SwitchPreference delivers a Boolean. The result is null when no user has arrived yet,
        // and then nothing is sent.
        val updatedUser = user?.newBuilder()?.updateConsentSetting(setting.newBuilder().value(newValue as Boolean).build())?.build()

        if (updatedUser != null) {
            viewModel.updateAccountUser(updatedUser)
        }

        // Returning true keeps the switch's new state even when no update was sent.
        return true
    }

    private fun retryLoad() {
        viewModel.reload()
    }

    private fun openAccountHelp(account: ConnectedAccount, view: View) {
        // Only reached from the icon that is set when helpKey is non-null.
        val helpKey = account.helpKey
        OoiNavigation.showSettingsKnowledgePages(this, listOf(KnowledgePageFragment.Config(helpKey)), null)
    }

    private fun showDisconnectDialog(uri: Uri, view: View) {
        // Not cancelable, so only the two buttons close it. The URL travels as the dialog's only
        // tag to onButtonClick.
        AlertDialogFragment.FACTORY.create()
                .title(getString(R.string.button_generic_confirm))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .cancelable(false)
                .tags(listOfNotNull(uri.toString()))
                .build()
                .show(childFragmentManager, DISCONNECT_DIALOG_TAG)
    }

    /**
     * Opens the page without confirmation. Nothing happens if the parent is not a BaseFragment or
     * has no moduleHost.
     */
    private fun openConnectAccount(uri: Uri, view: View) {
        (parentFragment as? BaseFragment)?.moduleHost?.startWithTransitions(AccountPageFragment().apply { arguments = bundleOf("url" to uri.toString()) }, null)
    }

    /**
     * If connected, revokes permissions and then reloads. If the app is not installed, opens the
     * install flow. Otherwise requests permissions.
     */
    private fun onConnectClicked(isHealthConnected: Boolean, status: HealthConnectManager.AvailabilityStatus, view: View) {
        if (isHealthConnected) {
            connector?.revokeHealthConnectPermissions(this) {
                viewModel.reload()
            }
        }
        else {
            if (status == HealthConnectManager.AvailabilityStatus.NOT_INSTALLED) {
                startActivity(AppNavigation.createHealthConnectInstallIntent())
                return
            }
            connector?.checkHealthConnectPermissionsAndRun(this) { allowed ->
                if (allowed != isHealthConnected) {
                    viewModel.reload()
                }
            }
        }
    }

    private fun openManageSettings(preference: ButtonPreference, view: View) {
        val intent = AppNavigation.createHealthConnectSettingsIntent(preference.context)
        // A null intent means no settings screen can be opened, and the click does nothing.
        if (intent != null) preference.context.startActivity(intent)
    }

    private fun openHealthConnectInfo(view: View) {
        OoiNavigation.showSettingsKnowledgePages(this, listOf(KnowledgePageFragment.Config(OoiNavigation.HelpPage.HEALTH_CONNECT)), null)
    }

    /** The page of an account's button; leaving it has the accounts screen reload what the server now holds. */
    class AccountPageFragment : WebViewModuleFragment() {
        /**
         * Posts the result on every stop, including when the app goes to the background, so the
         * accounts list reloads then as well.
         */
        override fun onStop() {
            setFragmentResult(REQUEST_KEY, bundleOf(KEY_RESULT to true))
            super.onStop()
        }
    }

    companion object {
        /**
         * Shared by AccountPageFragment's result and the listener registered in onActivityCreated.
         */
        private const val REQUEST_KEY = "connect_account_module_fragment_refresh_connected_accounts"
        private const val KEY_RESULT = "refresh_connected_accounts"
        private const val DISCONNECT_DIALOG_TAG = "connection_disconnected_dialog"

        /**
         * Supplies the title resource for the hosting module.
         */
        @JvmStatic
        fun create(): ConnectedAccountsPreferenceFragment =
            ConnectedAccountsPreferenceFragment().apply {
                arguments = bundleOf(
                        "module_title_id" to R.string.community_connectedAccounts
                )
            }
    }
}

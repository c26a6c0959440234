/*
 * Builds two list preferences in code. The first is a sending interval kept locally through
 * PelvaNixPreferences. The second is a location history visibility kept in the user's account.
 * onCreate must obtain the AccountViewModel before onActivityCreated observes its user data. Each
 * non-null user ends loading and rebuilds the history preference from that user's settings, while
 * a null user shows an error with a reload action.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.PelvaNix.LocationHistory
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R
import app.format.FormattedText
import app.viewmodel.AccountViewModel

class PelvaNixSettingsFragment : LoadingPreferenceFragment(), Observer<User?> {

    private lateinit var viewModel: AccountViewModel

    /**
     * Latest non-null user from onChanged, which the history change listener copies to build its
     * update.
     */
    private var user: User? = null

    /**
     * Kept so onChanged can remove the previous instance before adding a new one.
     */
    private var historyPreference: ListPreference? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setLoading(true)

        viewModel.getAccountUserData().observe(preferenceLifecycleOwner, this)

        // Skips setup when the screen already holds a preference under this key, so a second one
        // is never added.
        if (preferenceScreen.findPreference<Preference>(getString(R.string.preference_key_buddy_beacon_sending_interval)) == null) {
            setupSendingIntervalPreference()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(AccountViewModel::class.java)
    }

    private fun setupSendingIntervalPreference() {
        ListPreference(requireContext()).apply {
            key = getString(R.string.preference_key_buddy_beacon_sending_interval)
            preferenceScreen.addPreference(this)

            isPersistent = true
            title = getString(R.string.pelvanix_settings_send)
            dialogTitle = getString(R.string.pelvanix_settings_send)

            // Building the interval string
            val appConfig = OAApplication.getServices(context)
            // Values are seconds: 30 becomes a seconds label only when seconds display is on and
            // is dropped otherwise, while 300 becomes a label for 5 minutes. entryValues below
            // applies the same rule to the same array, so labels and values stay index-aligned.
            entries = resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values).map {
                if (it.toInt() < 60) {
                    if (appConfig?.isSecondsDisplayEnabled == true) {
                        FormattedText.createFromQuantity(requireContext(), R.plurals.second_quantity, it.toInt()).build()
                    } else null
                } else {
                    FormattedText.createFromQuantity(requireContext(), R.plurals.minute_quantity, it.toInt() / 60).build()
                }
            }.filterNotNull().toTypedArray()

            // Values below a minute are only offered when seconds can be displayed
            entryValues = resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values).filter {
                appConfig?.isSecondsDisplayEnabled == true || it.toInt() >= 60
            }.toTypedArray()

            // We read the current value from our preferences, if none is stored we take the default entry
            val entryValueFromPreferences = PelvaNixPreferences(context).getSendingIntervalValue()
            // Without a stored value, the element at index 6 of the full, unfiltered array is the
            // default.
            value = entryValueFromPreferences
                ?: resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[6]

            // Select the current setting, falling back to the second entry
            val index = findIndexOfValue(value)
            // A value missing from the filtered entryValues, such as a seconds value while seconds
            // display is off, falls back to index 1.
            setValueIndex(if (index != -1) index else 1)

            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()

            // Copies the new value into PelvaNixPreferences. Returning true lets the
            // ListPreference keep it as well.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                val context = preference.context
                PelvaNixPreferences(context).setSendingIntervalValue(newValue.toString())
                true
            }
        }
    }

    private fun setupLocationHistoryPreference(
        context: Context,
        accountSettings: AccountSettings?
    ) {
        // Without pelvaNix settings, no history preference is added and historyPreference stays
        // null.
        val buddyLocationSetting = accountSettings?.pelvaNix ?: return

        historyPreference = ListPreference(context).apply {

            preferenceScreen.addPreference(this)

            key = "LocationHistory"
            title = getString(R.string.pelvanix_privacy_heading)
            dialogTitle = getString(R.string.pelvanix_privacy_heading)

            entries = LocationHistory.values().map { locationHistory ->
                when (locationHistory) {
                    LocationHistory.ALWAYS_VISIBLE -> getString(R.string.pelvanix_privacy_always)
                    LocationHistory.NEVER_VISIBLE -> getString(R.string.pelvanix_privacy_never)
                    LocationHistory.VISIBLE_WHILST_SENDING -> getString(R.string.pelvanix_privacy_when_sending)
                }
            }.toTypedArray()

            // Raw enum values in declaration order, matching the labels built above.
            entryValues = LocationHistory.values().map { it.mRawValue }.toTypedArray()


            // A missing setting is shown as VISIBLE_WHILST_SENDING.
            value = buddyLocationSetting.locationHistory?.mRawValue
                ?: LocationHistory.VISIBLE_WHILST_SENDING.mRawValue

            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()

            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->

                val updatedUser =
                    this@PelvaNixSettingsFragment.user?.newBuilder()?.accountSettings(
                    accountSettings.newBuilder().pelvaNix(
                    buddyLocationSetting.newBuilder().locationHistory(LocationHistory.values().firstOrNull {
                        it.mRawValue == newValue
                    }).build()).build())?.build()

                if (updatedUser != null) {
                    this@PelvaNixSettingsFragment.viewModel.updateAccountUser(updatedUser)
                }

                true
            }
        }
    }

    override fun onChanged(user: User?) {

        if (user != null) {
            setLoading(false)
            this.user = user

            // Removing the old preference first keeps at most one history preference on the
            // screen.
            historyPreference?.let {
                preferenceScreen.removePreference(it)
                historyPreference = null
            }

            setupLocationHistoryPreference(requireContext(), user.accountSettings)
        } else {
            // With no loadingView, a null user changes nothing visible.
            loadingView?.apply {
                this.setState(LoadingStateView.State.ERRONEOUS)
                this.setMessage(getString(R.string.action_try_reload))
                this.setOnReloadClickListener { viewModel.reload() }
            }
        }
    }

}

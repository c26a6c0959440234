/*
 * Lets the user pick distance units, temperature units and a translation language for their
 * account on a preference screen. Before account data arrives, the unit lists are seeded from the
 * device formatter. Each user delivered by the AccountViewModel LiveData then tears down and
 * rebuilds the unit entries and the language list from that user's fields. A change in any rebuilt
 * list copies the user through its builder with the new value and hands the copy to
 * updateAccountUser, so the view model, not the screen, owns the account state. onCreate must run
 * before onActivityCreated, because both rely on viewModel.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import app.format2.FormatterFactory
import app.viewmodel.AccountViewModel
import com.zendelix.sdk.objects.ooi.DistanceUnits
import com.zendelix.sdk.objects.ooi.TemperatureUnits
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.verbose.User
import de.geomobile.tourinfo.R
import units2.UnitSystem

/**
 * Display and modify the user's generic account settings.
 */
class AccountPreferenceFragment : LoadingPreferenceFragment(), Observer<User?> {

    /**
     * Set in onCreate; the companion change handlers reach it through the fragment passed to them.
     */
    private lateinit var viewModel: AccountViewModel

    /**
     * Last non-null user delivered to onChanged.
     */
    private var user: User? = null
    private var distanceUnitPreference: ListPreference? = null
    private var temperatureUnitPreference: ListPreference? = null
    private var languageFilterPreference: ListPreference? = null
    /**
     * Holds the unit lists and stays null until setupUnitPreferences runs, so onActivityCreated
     * uses it as a once-only test.
     */
    private var unitCategory: PreferenceCategory? = null
    /**
     * Cleared after the first bind so repeated user updates add the translation category only
     * once.
     */
    private var showTranslationCategory: Boolean = true

    /**
     * Adds the account-bound unit lists to the unit category and the language list to the end of
     * the screen; a null user adds nothing. Callers must first remove the previous lists, as
     * onChanged does, since each call creates new preferences under the same keys.
     */
    private fun bindPreferences(context: Context, user: User?) {
        user ?: return

        // Distance unit preference
        distanceUnitPreference = ListPreference(context).apply {
            key = getString(R.string.preference_key_app_general_distance_unit_system)
        }
        distanceUnitPreference?.let {
            unitCategory?.addPreference(it)
        }
        distanceUnitPreference?.apply {
            isPersistent = true
            title = getString(R.string.distance_units)
            dialogTitle = getString(R.string.distance_units)

            entries = resources.getStringArray(R.array.preference_account_general_distance_units_titles)
            entryValues = resources.getStringArray(R.array.preference_account_general_distance_units_values)
            // Any value other than IMPERIAL, null included, maps to METRIC; for example
            // DistanceUnits.IMPERIAL gives the stored value "IMPERIAL", the UnitSystem name that
            // onDistanceUnitChanged compares against.
            val systemguess = if (user.distanceUnits == DistanceUnits.IMPERIAL) {
                UnitSystem.IMPERIAL
            } else {
                UnitSystem.METRIC
            }
            value = systemguess.name
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            // The handler captures the user passed in here, so each rebind from onChanged points
            // it at the newest user.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                onDistanceUnitChanged(user, this@AccountPreferenceFragment, preference, newValue)
            }
        }

        // Temperature unit preference
        temperatureUnitPreference = ListPreference(context).apply {
            key = getString(R.string.preference_key_app_general_temperature_unit_system)
        }
        temperatureUnitPreference?.let {
            unitCategory?.addPreference(it)
        }
        temperatureUnitPreference?.apply {
            isPersistent = true
            title = getString(R.string.temperature_units)
            dialogTitle = getString(R.string.temperature_units)

            entries = resources.getStringArray(R.array.preference_account_general_temperature_units_titles)
            entryValues = resources.getStringArray(R.array.preference_account_general_temperature_units_values)
            // Only FAHRENHEIT maps to the IMPERIAL entry; CELSIUS or null selects METRIC.
            val systemguess = if (user.temperatureUnits == TemperatureUnits.FAHRENHEIT) {
                UnitSystem.IMPERIAL
            } else {
                UnitSystem.METRIC
            }
            value = systemguess.name
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                onTemperatureUnitChanged(user, this@AccountPreferenceFragment, preference, newValue)
            }
        }

        // Translation category
        if (showTranslationCategory) {
            preferenceScreen.addPreference(
                createCategory(
                    requireContext(),
                    getString(R.string.translationPreference),
                    getString(R.string.user_translationPreference_body)
                )
            )
            // The category itself is never removed, so clearing the flag prevents duplicates; the
            // language list re-added below on each update lands after it.
            showTranslationCategory = false
        }

        // Language filter
        languageFilterPreference = ListPreference(context).apply {
            key = getString(R.string.preference_key_app_general_language_filter)
        }
        languageFilterPreference?.let {
            preferenceScreen.addPreference(it)
        }
        languageFilterPreference?.apply {
            isPersistent = true
            title = getString(R.string.language_selection)
            dialogTitle = getString(R.string.language_selection)

            entries = resources.getStringArray(R.array.preference_app_general_language_filter_titles)
            entryValues = resources.getStringArray(R.array.preference_app_general_language_filter_values)

            // Null when the user has no account settings or no translation choice, which leaves no
            // entry selected.
            value = user.accountSettings?.translationPreference?.name
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                onLanguageFilterChanged(user, this@AccountPreferenceFragment, preference, newValue)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Cleared by onChanged once the first user value arrives, whether that value is null or
        // not.
        setLoading(true)
        // Observing with viewLifecycleOwner stops delivery when the view is destroyed and delivers
        // the latest user again to a new view.
        viewModel.getAccountUserData().observe(viewLifecycleOwner, this)

        // The screen outlives the view: a recreated view keeps the unit category added before.
        if (unitCategory == null) {
            setupUnitPreferences(this.requireContext())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(AccountViewModel::class.java)
    }

    /**
     * Seeds the unit lists from the local formatter so the screen shows values before account data
     * loads. These lists have no change listener, so a pick made now is only persisted under the
     * key. bindPreferences replaces them once a user arrives.
     */
    private fun setupUnitPreferences(context: Context) {
        distanceUnitPreference = ListPreference(context)
        temperatureUnitPreference = ListPreference(context)

        val formatter = FormatterFactory.create(context)
        val category = createCategory(
            requireContext(),
            getString(R.string.user_unitSettings),
            null
        )
        unitCategory = category
        preferenceScreen.addPreference(category)

        distanceUnitPreference?.key = getString(R.string.preference_key_app_general_distance_unit_system)
        distanceUnitPreference?.let {
            unitCategory?.addPreference(it)
        }
        distanceUnitPreference?.apply {
            isPersistent = true
            title = getString(R.string.distance_units)
            dialogTitle = getString(R.string.distance_units)

            entries = resources.getStringArray(R.array.preference_app_general_distance_units_titles)
            entryValues = resources.getStringArray(R.array.preference_app_general_distance_units_values)
            // Distance reads unitSystem, while temperature below reads secondaryUnitSystem of the
            // same formatter.
            value = formatter.unitSystem.name
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        }
        temperatureUnitPreference?.key = getString(R.string.preference_key_app_general_temperature_unit_system)
        temperatureUnitPreference?.let {
            unitCategory?.addPreference(it)
        }
        temperatureUnitPreference?.apply {
            isPersistent = true
            title = getString(R.string.temperature_units)
            dialogTitle = getString(R.string.temperature_units)

            entries = resources.getStringArray(R.array.preference_app_general_temperature_units_titles)
            entryValues = resources.getStringArray(R.array.preference_app_general_temperature_units_values)
            value = formatter.secondaryUnitSystem.name
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        }
    }

    /**
     * A null user only ends the loading state and leaves the screen as it is.
     */
    override fun onChanged(data: User?) {
        this@AccountPreferenceFragment.setLoading(false)
        data?.let {
            this.user = data
            // Removes both the seeded and the previously bound unit lists, so bindPreferences can
            // add fresh ones without duplicate keys.
            unitCategory?.removeAll()
            languageFilterPreference?.let {
                preferenceScreen.removePreference(it)
                languageFilterPreference = null
            }
            bindPreferences(requireContext(), user)
        }
    }

    private fun createCategory(context: Context, title: String, summary: String?): PreferenceCategory =
        MultilinePreferenceCategory(context, null).apply {
            setTitle(title)
            setSummary(summary)
        }

    companion object {

        /**
         * Maps the chosen entry value back to DistanceUnits: "IMPERIAL" gives IMPERIAL and any
         * other string gives METRIC. Non-string values send no update. Returning true lets the
         * ListPreference accept and persist the new value even when no updated user was built.
         */
        private fun onDistanceUnitChanged(
            user: User,
            fragment: AccountPreferenceFragment,
            preference: Preference,
            newValue: Any?
        ): Boolean {
            if (newValue is String) {
                val distanceUnits = if (newValue == UnitSystem.IMPERIAL.name) DistanceUnits.IMPERIAL else DistanceUnits.METRIC

                user.newBuilder()
                    ?.distanceUnits(distanceUnits)
                    ?.build()
                    ?.let {
                        fragment.viewModel.updateAccountUser(it)
                    }
            }
            return true
        }

        private fun onTemperatureUnitChanged(
            user: User,
            fragment: AccountPreferenceFragment,
            preference: Preference,
            newValue: Any?
        ): Boolean {
            if (newValue is String) {
                val temperatureUnits = if (newValue == UnitSystem.IMPERIAL.name) TemperatureUnits.FAHRENHEIT else TemperatureUnits.CELSIUS

                user.newBuilder()
                    ?.temperatureUnits(temperatureUnits)
                    ?.build()
                    ?.let {
                        fragment.viewModel.updateAccountUser(it)
                    }
            }
            return true
        }

        /**
         * TranslationPreference.valueOf throws IllegalArgumentException when the entry value is
         * not a constant name. If the user has no account settings, the user builder receives null
         * for them.
         */
        private fun onLanguageFilterChanged(
            user: User,
            fragment: AccountPreferenceFragment,
            preference: Preference,
            newValue: Any?
        ): Boolean {
            if (newValue is String) {
                val accountSettings = user.accountSettings?.newBuilder()
                    ?.translationPreference(TranslationPreference.valueOf(newValue))
                    ?.build()
                user.newBuilder()
                    ?.accountSettings(accountSettings)
                    ?.build()
                    ?.let {
                        fragment.viewModel.updateAccountUser(it)
                    }
            }
            return true
        }
    }
}

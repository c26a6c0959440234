/*
 * Shows the consent settings of one consent attribute, chosen by the name passed through
 * newInstance, as switches grouped by section and option. The fragment observes the account user
 * from AccountViewModel. Each non-null user rebuilds the whole screen, while a null value puts the
 * loading view into an error state with a reload action. Toggling a switch writes a copied user
 * with the updated consent setting back through updateAccountUser.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import app.viewmodel.AccountViewModel
import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R

/**
 * Shows the user's consent preferences of one consent type.
 */
open class ConsentFragment : LoadingPreferenceFragment(), Observer<User?> {

    private lateinit var viewModel: AccountViewModel

    private var user: User? = null
    private var consentType: String? = null
    /**
     * Read from the arguments on each user update; it is null only when the fragment has no
     * arguments, and false is then used.
     */
    private var withSummary: Boolean? = false

    private fun addConsentSwitch(
        context: Context,
        consentSetting: ConsentSetting,
        description: String?,
        category: PreferenceCategory
    ) {
        // Not persisted locally: the switch state always comes from the consent setting of the
        // current user.
        val switchPreference = SwitchPreference(context).also {
            it.isPersistent = false
        }
        category.addPreference(switchPreference)
        switchPreference.apply {
            key = consentSetting.key
            // Settings without their own title fall back to the option description.
            title = consentSetting.title ?: description
            isChecked = consentSetting.value

            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    onConsentValueChanged(this@ConsentFragment, consentSetting, preference, newValue)
                }
        }
    }

    fun createCategory(
        context: Context,
        title: String?,
        summary: String?,
        withSummary: Boolean
    ): PreferenceCategory =
        MultilinePreferenceCategory(context, null).apply {
            setTitle(title)
            setSummary(summary)
        }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setLoading(true)
        viewModel.getAccountUserData().observe(viewLifecycleOwner, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(AccountViewModel::class.java)
    }

    /*
     * Rebuilds the screen from the sections, options and settings of the consent attribute.
     */
    private fun showConsentAttribute(consentAttribute: ConsentAttribute?, withSummary: Boolean) {
        // When no attribute of the requested name exists, the previous screen content stays.
        consentAttribute ?: return

        // Clearing first keeps repeated user updates from stacking duplicate switches.
        preferenceScreen.removeAll()

        setDivider(null)

        consentAttribute.description?.let { description ->
            preferenceScreen.addPreference(createTextPreference(requireContext(), description))
        }

        // Option categories are added straight to the screen after the section category, not
        // inside it; only the switches are nested, each in its option's category.
        for (consentSection in consentAttribute.sections) {
            consentSection.title?.let { sectionTitle ->
                val category = createCategory(
                    requireContext(),
                    sectionTitle,
                    consentSection.description,
                    false
                )
                preferenceScreen.addPreference(category)
            }

            for (consentOption in consentSection.options) {
                // Option descriptions appear as category summaries only when withSummary is set.
                val category = createCategory(
                    requireContext(),
                    consentOption.title,
                    if (withSummary) {
                        consentOption.description
                    } else {
                        null
                    },
                    consentOption.description != null && withSummary
                )
                preferenceScreen.addPreference(category)

                for (consentSetting in consentOption.settings) {
                    addConsentSwitch(
                        requireContext(),
                        consentSetting,
                        consentOption.description,
                        category
                    )
                }
            }
        }
    }

    fun createTextPreference(context: Context, text: String?): Preference {
        val preference = Preference(context)
        preference.summary = text
        return preference
    }

    /**
     * Unlike the account screen, loading stays on for a null user, and the loading view shows an
     * error instead.
     */
    override fun onChanged(data: User?) {
        if (data != null) {
            this@ConsentFragment.setLoading(false)

            this.user = data
            this.consentType = arguments?.getString(CONSENT_PREFERENCE_TYPE)
            withSummary = arguments?.getBoolean(CONSENT_PREFERENCE_CATEGORY_WITH_SUMMARY)

            user?.let {
                showConsentAttribute(
                    it.consentAttributes?.find { attribute -> attribute.name == this.consentType },
                    this.withSummary ?: false
                )
            }
            return
        }

        loadingView?.setState(LoadingStateView.State.ERRONEOUS)
        loadingView?.setMessage(getString(R.string.action_try_reload))
        loadingView?.setOnReloadClickListener {
            viewModel.reload()
        }
    }

    companion object {
        private const val CONSENT_PREFERENCE_TYPE = "consent_preference_type"
        private const val CONSENT_PREFERENCE_CATEGORY_WITH_SUMMARY =
            "consent_preference_category_with_summary"

        /**
         * Uses fragment.user at toggle time rather than a captured copy, so the newest delivered
         * user is the one updated; if it is null, nothing is sent. newValue is cast to Boolean,
         * which a SwitchPreference supplies, and userHasChosen is set to true on every toggle.
         * Returning true lets the switch show the new state.
         */
        private fun onConsentValueChanged(
            fragment: ConsentFragment,
            consentSetting: ConsentSetting,
            preference: Preference,
            newValue: Any?
        ): Boolean {

            (fragment.user?.newBuilder()
                ?.updateConsentSetting(
                    consentSetting.newBuilder().value(newValue as Boolean)
                        .userHasChosen(true).build()
                )?.build())?.let {
                fragment.viewModel.updateAccountUser(it)
            }

            return true
        }

        /**
         * The arguments are read in onChanged rather than in onCreate, so they apply on every
         * rebuild.
         */
        fun newInstance(consentType: String, withSummary: Boolean): ConsentFragment {
            val bundle = Bundle()
            bundle.putString(CONSENT_PREFERENCE_TYPE, consentType)
            bundle.putBoolean(CONSENT_PREFERENCE_CATEGORY_WITH_SUMMARY, withSummary)
            return ConsentFragment().also {
                it.arguments = bundle
            }
        }
    }
}

/*
 * Consent screen that, whenever the observed user changes, appends a privacy zones category to the
 * preference screen. The category holds an entry showing the number of defined zones and a link
 * button; both open CymeVanFragment through the parent fragment's host. newInstance stores the
 * consent type and the summary flag as arguments for the base class.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import androidx.preference.Preference
import app.cymevan.CymeVanFragment
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R

class PrivacyZonesFragment : ConsentFragment() {

    companion object {
        fun newInstance(consentType: String, withSummary: Boolean): PrivacyZonesFragment {
            val args = Bundle()
            args.putString("consent_preference_type", consentType)
            args.putBoolean("consent_preference_category_with_summary", withSummary)

            val fragment = PrivacyZonesFragment()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Base handling runs first, then the privacy zone entries are added below its preferences.
     */
    override fun onChanged(user: User?) {
        super.onChanged(user)
        addPrivacyZonePreferences(user?.accountSettings)
    }

    private fun addPrivacyZonePreferences(accountSettings: AccountSettings?) {
        // Nothing is added while the user or its account settings are null.
        accountSettings ?: return

        val context = requireContext()

        val preferenceCategory = createCategory(
            context, getString(R.string.title_privacy_privacyZones), getString(R.string.privacy_privacyZones), false
        )
        preferenceScreen.addPreference(preferenceCategory)

        val preferenceFunctionality = Preference(requireContext()).apply {
            isIconSpaceReserved = false
            // Title is the label, a space and the count, e.g. 0 when cymeVan is null.
            setTitle("${getString(R.string.privacy_definedZones)} ${accountSettings.cymeVan?.size ?: 0}")
            setOnPreferenceClickListener {
                (parentFragment as BaseFragment).fragmentHost?.startWithTransitions(CymeVanFragment.newInstance(), null)
                // Returning true marks the click as handled.
                true
            }
        }
        preferenceCategory.addPreference(preferenceFunctionality)

        // Opens the same CymeVanFragment as the count entry above, with the same cast rule.
        val preferenceAdd = ButtonPreference(requireContext()).apply {
            isIconSpaceReserved = false
            layoutResource = R.layout.preference_button_link
            isSingleLineTitle = false
            setTitle(getString(R.string.privacyZones_show))
            setClickListener {
                (parentFragment as BaseFragment).fragmentHost?.startWithTransitions(CymeVanFragment.newInstance(), null)
            }
        }
        preferenceCategory.addPreference(preferenceAdd)

    }
}

/*
 * Keeps one flag in a private shared preferences file, recording whether onboarding has been
 * shown.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences

class OnboardingPreferences(val context: Context) {

    companion object {
        private const val FILENAME = "skyline_preferences"
        private const val PREF_ONBOARDING_SHOWN = "skyline_pref_onboarding_shown"
    }

    private val preferences: SharedPreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE)

    /**
     * apply writes asynchronously, but reads made right after already see the new value.
     */
    fun setOnboardingShown(shown: Boolean) {
        preferences
            .edit()
            .putBoolean(PREF_ONBOARDING_SHOWN, shown)
            .apply()
    }

    /**
     * Reports false until the flag is first set.
     */
    fun isOnboardingShown() = preferences.getBoolean(PREF_ONBOARDING_SHOWN, false)

    fun resetOnboarding() {
        preferences.edit().putBoolean(PREF_ONBOARDING_SHOWN, false).apply()
    }

}

/*
 * Keeps one private SharedPreferences flag recording whether the challenge onboarding was shown.
 * An unset flag reads as false, so resetOnboarding and setOnboardingShown(false) leave the same
 * visible state.
 */
package com.zendelix.showcase.settings

import android.content.Context

class ChallengePreferences(private val context: Context) {

    companion object {

        private const val CHALLENGE_PREFERENCES = "challenge_preferences"
        private const val PREFERENCE_ONBOARDING_SHOWN = "challenge_pref_onboarding_shown"
    }

    private val preferences = context.getSharedPreferences(CHALLENGE_PREFERENCES, Context.MODE_PRIVATE)

    fun setOnboardingShown(shown: Boolean) {
        // apply writes to disk later, but the in-memory value changes at once, so
        // isOnboardingShown sees it immediately.
        preferences.edit().putBoolean(PREFERENCE_ONBOARDING_SHOWN, shown).apply()
    }

    fun isOnboardingShown(): Boolean {
        return preferences.getBoolean(PREFERENCE_ONBOARDING_SHOWN, false)
    }

    fun resetOnboarding() {
        preferences.edit().putBoolean(PREFERENCE_ONBOARDING_SHOWN, false).apply()
    }
}

package app.login

import android.content.Context

/** Remembers whether the registration screen was already forced on the user at app start. */
class ForceRegistrationPrefs(context: Context) {
    private val preferences = context.getSharedPreferences("force_registration", Context.MODE_PRIVATE)

    fun setShownAtAppStart(shown: Boolean) {
        preferences.edit().putBoolean(KEY_SHOWN, shown).apply()
    }

    fun isForceRegistrationShown(): Boolean = preferences.getBoolean(KEY_SHOWN, false)

    private companion object {
        const val KEY_SHOWN = "force_registration_shown_at_app_start"
    }
}

/*
 * Keeps per-dialog suppression, per-dialog shown counters and an app start counter in one private
 * SharedPreferences file, and combines them in shouldShowSurvey. The suppressed set is copied,
 * changed and written back whole. Counters start from 0 when absent. shouldShowSurvey can suppress
 * the survey itself as a side effect.
 */
package com.zendelix.showcase.settings

import android.content.Context
import app.log.ResourceHelper

class DialogSettings(context: Context) {

    companion object {
        private const val DIALOG_SETTINGS = "dialog_settings"
        const val SUPPRESSED_DIALOGS = "suppressed_dialogs"
        const val APP_STARTS = "count_app_starts"
        const val DIALOG_TYPE_SURVEY = "survey_dialog"
    }

    private val preferences = context.getSharedPreferences(DIALOG_SETTINGS, Context.MODE_PRIVATE)

    fun suppressDialog(dialogString: String) {
        // Edits the copy returned by getSuppressedDialogs, then stores it; adding a name already
        // present leaves the stored set unchanged.
        getSuppressedDialogs().apply {
            add(dialogString)
            preferences.edit().putStringSet(SUPPRESSED_DIALOGS, this).apply()
        }
    }

    fun clearSuppressedDialogs() {
        preferences.edit().remove(SUPPRESSED_DIALOGS).apply()
    }

    fun unsuppressDialog(dialogString: String) {
        getSuppressedDialogs().apply {
            remove(dialogString)
            preferences.edit().putStringSet(SUPPRESSED_DIALOGS, this).apply()
        }
    }

    fun isDialogEnabled(dialogString: String): Boolean {
        return !getSuppressedDialogs().contains(dialogString)
    }

    fun getSuppressedDialogs(): MutableSet<String> {
        // The set from getStringSet must not be modified in place, so callers get their own copy;
        // a missing key gives an empty set.
        return preferences.getStringSet(SUPPRESSED_DIALOGS, linkedSetOf())?.toMutableSet() ?: linkedSetOf()
    }

    fun incrementShownCount(dialogString: String) {
        (dialogString + "_shown_count").let {
            val currentCount = preferences.getInt(it, 0)
            preferences.edit().putInt(it, currentCount + 1).apply()
        }
    }

    fun hasBeenShownAtLeast(dialogString: String, numberOfTimes: Int): Boolean {
        val currentCount = preferences.getInt(dialogString + "_shown_count", 0)
        return currentCount >= numberOfTimes
    }

    fun getAppStartCount() = preferences.getInt(APP_STARTS, 0)

    fun incrementAppStarts() {
        val currentCount = preferences.getInt(APP_STARTS, 0)
        preferences.edit().putInt(APP_STARTS, currentCount + 1).apply()
    }

    //Should a survey request be shown?
    fun shouldShowSurvey(context: Context): Boolean {
        //Returns if survey is enabled in build settings
        val id = ResourceHelper.getResourceId(context, "survey__enabled", "bool")
        // A missing resource gives id 0, which counts as disabled.
        val surveyEnabled = (id != 0 && context.resources.getBoolean(id))
        return when {
            !surveyEnabled -> false //Survey is not enabled in build settings
            !isDialogEnabled(DIALOG_TYPE_SURVEY) -> false //Survey dialog is suppressed
            else -> {
                val appStarts = getAppStartCount()
                // Example: a count of 3 returns false, 5 or 6 fall through and return true, and 7
                // suppresses the survey, so this and every later check return false.
                when {
                    //Show survey after 5 app starts.
                    appStarts in 0..4 -> return false
                    //Disable survey once more than 6 app starts are counted
                    appStarts > 6 -> suppressDialog(DIALOG_TYPE_SURVEY)
                    else -> Unit
                }
                isDialogEnabled(DIALOG_TYPE_SURVEY)
            }
        }
    }
}

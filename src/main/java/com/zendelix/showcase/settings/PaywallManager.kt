/*
 * Decides whether to show the paywall at app start from two timestamps kept in a private
 * SharedPreferences file. shouldShowPaywall returns false in debug mode, in another package or
 * when the pro upgrade is disabled. Only markPaywallShown moves the last-shown time, so callers
 * must invoke it after displaying the paywall for the intervals to apply.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences
import app.purchase.PurchaseManager
import com.zendelix.showcase.OAApplication
import de.geomobile.tourinfo.R
import java.util.concurrent.TimeUnit

class PaywallManager(private val context: Context) {

    private var prefs: SharedPreferences = context.getSharedPreferences(
        "paywall_appstart_preferences",
        Context.MODE_PRIVATE
    )

    fun shouldShowPaywall(): Boolean {
        val services = OAApplication.getServices(context)
        if (services?.isDebugMode == true) return false

        if (context.packageName != context.getString(R.string.oa_app_package_name)) return false
        if (!PurchaseManager.isProUpgradeEnabled(context)) return false

        // -1 means the key was never written.
        val lastShownTime = prefs.getLong(PREF_PAYWALL_SHOWN_LAST_TIME, -1)
        val installTime = prefs.getLong(PREF_PAYWALL_INSTALL_TIME, -1)


        // Noch nie angezeigt: immer anzeigen
        if (lastShownTime == -1L) {
            // Install-Zeit erfassen
            prefs.edit()
                .putLong(PREF_PAYWALL_INSTALL_TIME, System.currentTimeMillis())
                .apply()
            return true
        }

        // Tägliches Reminder für die ersten 14 Tage
        val isNewInstall = (lastShownTime - installTime) <= TimeUnit.DAYS.toMillis(14)
        // Strictly more than one full day must have passed since the last display.
        if (isNewInstall && (System.currentTimeMillis() - lastShownTime > TimeUnit.DAYS.toMillis(1))) {
            return true
        }

        // Normale 7-Tage-Intervalle danach
        val weekInMillis = TimeUnit.DAYS.toMillis(7)
        return System.currentTimeMillis() - lastShownTime > weekInMillis
    }

    fun markPaywallShown() {
        prefs.edit()
            .putLong(PREF_PAYWALL_SHOWN_LAST_TIME, System.currentTimeMillis())
            .apply()
    }

    companion object {
        private const val PREF_PAYWALL_SHOWN_LAST_TIME = "paywall_shown_last_time"
        private const val PREF_PAYWALL_INSTALL_TIME = "paywall_app_install_time"
    }
}

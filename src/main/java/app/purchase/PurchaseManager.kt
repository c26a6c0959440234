/*
 * Decides whether purchases and pro upgrades are enabled by combining a flag from the app
 * services, a boolean resource and values cached in private SharedPreferences. fetchSettings loads
 * CMS project settings asynchronously and stores whether the points of sale include PREMIUM and
 * PRO, so the getters reflect the last successful fetch. Until a fetch succeeds, both stored
 * values default to true. The static helpers create a new PurchaseManager on each call.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.showcase.OAApplication

class PurchaseManager(private val context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("purchase_settings", Context.MODE_PRIVATE)

    val isProUpgradeEnabled: Boolean
        get() {
            val res = context.resources
            val flavorValue = OAApplication.getServices(context)?.isProUpgradeEnabled ?: false
            val cfgValue = res.getBoolean(de.geomobile.tourinfo.R.bool.in_app_purchases__enable_pro_account_upgrades)
            val preferenceValue = preferences.getBoolean("pro_account_upgrades_activated", true)
            // The resource acts as a hard switch: if it is false, the result is false whatever the
            // other two say. For example, flavor false, stored true and resource true gives true.
            return (flavorValue || preferenceValue) && cfgValue
        }

    val isPurchasesEnabled: Boolean
        get() {
            val res = context.resources
            val flavorValue = OAApplication.getServices(context)?.isPurchasesEnabled ?: false
            val cfgValue = res.getBoolean(de.geomobile.tourinfo.R.bool.in_app_purchases__enabled)
            val preferenceValue = preferences.getBoolean("purchases_activated", true)
            return (flavorValue || preferenceValue) && cfgValue
        }

    fun fetchSettings(function: ((updated: Boolean) -> Unit)? = null) {
        // No request is made when the resource disables purchases, and the callback then receives
        // false.
        if (context.resources.getBoolean(de.geomobile.tourinfo.R.bool.in_app_purchases__enabled)) {
            OAX(context).projectX().cmsProjectSettings().async {
                applySettings(this, function, it)
            }
        }
        else {
            function?.invoke(false)
        }
    }

    companion object {
        private fun applySettings(purchaseManager: PurchaseManager, function: ((updated: Boolean) -> Unit)?, projectSettings: CmsProjectSettings?) {
            // A null result leaves the stored flags untouched, so earlier values or the true
            // defaults stay in effect.
            if (projectSettings != null) {
                purchaseManager.preferences.edit()
                    .putBoolean("purchases_activated", projectSettings.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PREMIUM))
                    .putBoolean("pro_account_upgrades_activated", projectSettings.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PRO))
                    .apply()
                function?.invoke(true)
            }
            else {
                function?.invoke(false)
            }
        }

        @JvmStatic
        fun isProUpgradeEnabled(context: Context) = PurchaseManager(context).isProUpgradeEnabled

        @JvmStatic
        fun isPurchasesEnabled(context: Context) = PurchaseManager(context).isPurchasesEnabled

        @JvmStatic
        fun refreshSettings(context: Context) = fetchSettings(context)

        @JvmStatic
        fun fetchSettings(context: Context, function: ((updated: Boolean) -> Unit)? = null) {
            PurchaseManager(context).fetchSettings(function)
        }
    }
}

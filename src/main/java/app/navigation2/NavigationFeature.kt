/*
 * Enables navigation if the resource flag is true or the app services grant navigation access;
 * null services count as no access.
 */
package app.navigation2

import android.content.Context

import com.zendelix.showcase.OAApplication

import de.geomobile.tourinfo.R

object NavigationFeature {
    @JvmStatic
    fun isNavigationEnabled(context: Context): Boolean {
        val services = OAApplication.getServices(context)
        return context.resources.getBoolean(R.bool.navigation__enabled) || services?.hasNavigationAccess() == true
    }
}

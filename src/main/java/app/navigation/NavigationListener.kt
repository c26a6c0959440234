/*
 * Callback through which a caller receives one NavigationAction to carry out.
 */
package app.navigation

interface NavigationListener {
    fun onNavigate(action: NavigationAction)
}

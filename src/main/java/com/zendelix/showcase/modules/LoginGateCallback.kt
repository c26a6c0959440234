/*
 * Takes a login result as a Boolean. When the result is true it runs the given action. Otherwise
 * it shows an alert dialog through the fragment.
 */
package com.zendelix.showcase.modules

import app.dialog2.AlertDialogFragment
import de.geomobile.tourinfo.R

class LoginGateCallback(
    private val onLoggedIn: () -> Unit,
    private val fragment: TourPlannerModuleFragment
) : (Boolean) -> Unit {
    override fun invoke(loggedIn: Boolean) {
        if (loggedIn) {
            onLoggedIn()
        } else {
            // The headline and text come from string resources, and the dialog is shown under the
            // tag "tour_planner_login_barrier". Nothing here handles its buttons, so onLoggedIn
            // does not run in this branch.
            fragment.showDialog(
                AlertDialogFragment.FACTORY.builder()
                    .setHeadline(fragment.resources.getString(R.string.alert_routeplanner_login_before_third_point_head))
                    .setText(fragment.resources.getString(R.string.alert_routeplanner_login_before_third_point_text))
                    .setPositiveButton(fragment.getString(R.string.ok))
                    .setNegativeButton(fragment.getString(R.string.cancel))
                    .build()
                , "tour_planner_login_barrier"
            )
        }
    }
}

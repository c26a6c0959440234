package app.permissions

import de.geomobile.tourinfo.R

/** The messages shown when a permission is denied. */
object PermissionMessages {
    val locationRationale = R.string.location_rationale
}

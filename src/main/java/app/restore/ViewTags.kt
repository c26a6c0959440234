package app.restore

import de.geomobile.tourinfo.R

/** Keys of the app's view tags. */
object ViewTags {
    val savedStateOwner = R.id.saved_state_owner
}

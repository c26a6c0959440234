package app.image

import account.AccountDialogFragment
import de.geomobile.tourinfo.R

/** Asks for access to the gallery photos; FREE means the user agreed. */
class PhotosPermissionPrompt private constructor() {
    companion object FACTORY {
        fun createFragment(): AccountDialogFragment =
            AccountDialogFragment.newInstance(R.string.photos_auto_alert_title, R.string.ok, R.string.cancel)
    }
}

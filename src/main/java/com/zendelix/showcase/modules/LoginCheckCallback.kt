/*
 * Decides what happens when the user asks to add a photo, based on login state. Logged-in users
 * get the add-image dialog. Everyone else gets an alert asking them to log in first, with OK and
 * Cancel buttons. Both dialogs are shown through the track recorder fragment under fixed tags.
 */
package com.zendelix.showcase.modules

import app.dialog2.AlertDialogFragment
import app.edit.AddImageDialog
import de.geomobile.tourinfo.R

class LoginCheckCallback(private val fragment: TrackRecorderModuleFragment) : (Boolean) -> Unit {

    override fun invoke(loggedIn: Boolean) {
        if (loggedIn) {
            val dialog = AddImageDialog.newInstance()
            // The class name serves as the dialog tag, so this dialog can be found again by that
            // name.
            fragment.showDialog(dialog, AddImageDialog::class.java.name)
        } else {
            val dialog = AlertDialogFragment.FACTORY.builder()
                .title(fragment.getString(R.string.alert_tracking_login_before_photo_head))
                .message(fragment.getString(R.string.alert_tracking_login_before_photo_text))
                .positiveButton(fragment.getString(R.string.ok))
                .negativeButton(fragment.getString(R.string.cancel))
                .build()
            fragment.showDialog(dialog, "camera_not_logged_in_dialog")
        }
    }
}

/*
 * Builds the notification setup for the track recorder service: when invoked with a builder, it
 * sets a small icon taken from the fragment's arguments and a tap action that opens the app at the
 * track recorder menu. It is passed to callers as a plain function, so it runs each time they hand
 * it a builder.
 */
package com.zendelix.showcase.modules

import android.app.PendingIntent
import app.menu.MenuType
import androidx.core.app.NotificationCompat
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.trackrecorder.TrackRecorderService

class BuilderConfigurator(
    private val fragment: TrackRecorderModuleFragment,
    private val service: TrackRecorderService
) : (NotificationCompat.Builder) -> Unit {

    override fun invoke(notificationBuilder: NotificationCompat.Builder) {

        var smallIconResId = 0

        fragment.arguments?.let { args ->
            smallIconResId = args.getInt("module_menu_item_icon_selected", fragment.arguments?.getInt("module_menu_item_icon") ?: 0)
        }

        // A 0 id means no icon was found, so the builder keeps whatever small icon it already has.
        if (smallIconResId != 0) {
            notificationBuilder.setSmallIcon(smallIconResId)
        }

        // Request code 0 plus FLAG_UPDATE_CURRENT makes each call reuse one pending intent and
        // refresh its extras.
        val launchApp = PendingIntent.getActivity(
            service,
            0,
            AppNavigation.intentFor(service, MenuType.TRACK_RECORDER),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        notificationBuilder.setContentIntent(launchApp)
    }
}

/*
 * Reacts to route course events by posting navigation notifications on the tracking channel under
 * id 10, and does nothing while navigation is disabled. A single long-lived builder, created with
 * a title, a tap intent opening the track recorder and a pause action, is refilled on every course
 * update with the distance plus either the next sign's text and icon or an off-route state. When a
 * route ends, a separate notification with proceed and stop actions replaces it under the same id.
 */
package app.navigation2

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackRecorderService.NotificationAction

import de.geomobile.tourinfo.R

import app.format2.FormatterFactory

import app.log.ViewHelpers

import app.extensions.ViewUtils

import app.menu.MenuType

/**
 * Shows and updates the notification for navigation.
 */
class NavigationNotificationController(private val context: Context) : RouteCourseManager.Listener {

    private val notificationManager = NotificationManagerCompat.from(context)
    /**
     * Reused across course updates. Each update overwrites the title, text and large icon, so only
     * the icon, intent and pause action set here carry over between updates.
     */
    private val notificationBuilder = NotificationCompat.Builder(
        context,
        context.getString(R.string.notification_channel_tracking_id)
    ).setSmallIcon(R.drawable.ic_notification_start)
        .setContentTitle(context.getString(R.string.notification_channel_tracking))
        .setContentIntent(
            PendingIntent.getActivity(
                context,
                0,
                AppNavigation.createIntent(context, MenuType.TRACK_RECORDER),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        .addAction(
            TrackRecorderService.buildNotificationAction(
                context,
                R.drawable.ic_notification_pause,
                context.getString(R.string.tourplanner_pause),
                NotificationAction.PAUSE
            )
        )

    /**
     * Used by NavigationUtils.formatDistance for the distance to the next crossing, the remaining
     * distance and the distance to the route.
     */
    private val distanceFormat = FormatterFactory.create(context)

    override fun onRouteChanged(previousRoute: GeoJson?, currentRoute: GeoJson?, destinationReached: Boolean) {
        // Checked on every event, so turning navigation off stops further notifications without
        // unregistering this listener.
        if (!NavigationFeature.isNavigationEnabled(context)) {
            return
        }

        // Only a transition from having a route to having none counts as an end; switching to
        // another route, or null to null, posts nothing here.
        if (previousRoute != null && currentRoute == null) {
            // Analytics fires only when the destination was reached and the context is an
            // Application instance.
            if (destinationReached && context is Application) {
                AnalyticsFacade.trackAppResume()
            }

            val head = if (destinationReached) {
                context.getString(NavigationUtils.ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID)
            } else {
                context.getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID)
            }

            // A fresh builder is used so the end notification carries none of the shared builder's
            // pause action, distance title or sign icon.
            val notification = NotificationCompat.Builder(
                context,
                context.getString(R.string.notification_channel_tracking_id)
            )
                .setSmallIcon(R.drawable.ic_notification_start)
                .setContentTitle(head)
                .setContentText(context.getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        AppNavigation.createIntent(
                            context,
                            MenuType.TRACK_RECORDER
                        ),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .addAction(
                    TrackRecorderService.buildNotificationAction(
                        context,
                        R.drawable.ic_notification_start,
                        context.getString(NavigationUtils.PROCEED_TEXT_RES_ID),
                        NotificationAction.RETRIGGER_START
                    )
                )
                .addAction(
                    TrackRecorderService.buildNotificationAction(
                        context,
                        R.drawable.ic_notification_stop,
                        context.getString(NavigationUtils.STOP_TEXT_RES_ID),
                        NotificationAction.STOP
                    )
                )
            // Uses the same id 10 as course updates, so this replaces the live navigation
            // notification rather than adding a second one.
            notificationManager.notify(10, notification.build())
        }
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        if (!NavigationFeature.isNavigationEnabled(context)) {
            return
        }

        if (routeCourse.onRoute) {
            val nextCrossing = routeCourse.nextCrossing(OutputChannel.UI)
            val sign = nextCrossing?.crossing?.announcement?.sign

            // Falls back to the route's remaining distance when no crossing is ahead on the UI
            // channel.
            val distance = nextCrossing?.distance ?: routeCourse.remainingDistance
            notificationBuilder.setContentTitle(NavigationUtils.formatDistance(distanceFormat, distance))

            // Sets empty text rather than leaving the previous sign's text in place.
            notificationBuilder.setContentText(sign?.text ?: "")

            val signRes = NavigationUtils.drawableForSign(sign)
            // A resource id of 0 means there is no drawable for the sign, so the large icon is
            // cleared instead of keeping a stale one.
            if (signRes != 0) {
                var largeIcon = BitmapFactory.decodeResource(context.resources, signRes)
                // Mirroring is decided by the sign; tinting to white is applied afterwards, only
                // in dark mode.
                if (NavigationUtils.shouldFlipSign(sign)) {
                    largeIcon = ViewUtils.flip(largeIcon)
                }
                if (ViewHelpers.isDarkMode(context)) {
                    largeIcon = ViewUtils.tint(largeIcon, ContextCompat.getColor(context, R.color.oa_white))
                }
                notificationBuilder.setLargeIcon(largeIcon)
            } else {
                notificationBuilder.setLargeIcon(null)
            }
        } else {
            // Off route, the title shows the distance to the route instead of the distance to a
            // crossing, and a clear icon marks that state.
            notificationBuilder.setContentTitle(
                NavigationUtils.formatDistance(
                    distanceFormat,
                    routeCourse.locationMatch.distanceToRoute
                )
            )
            notificationBuilder.setContentText(context.getString(R.string.nav_dashboard_notonroute))

            notificationBuilder.setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.ic_clear_24dp
                )
            )
        }

        // Posted after every update under the same id, so the notification changes in place rather
        // than stacking.
        notificationManager.notify(10, notificationBuilder.build())
    }

}

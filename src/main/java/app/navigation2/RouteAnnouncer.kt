/*
 * Turns route-course updates and GPS signal changes into spoken announcements, and speaks only
 * while the track recorder settings report an audible TTS mode and, for most paths, active
 * navigation. onRouteCourseUpdated is the main path: it drops keys whose condition has ended,
 * cancels pending delayed speech, picks at most one status message (start, beside the track, far
 * off, back on track, wrong direction, direction corrected), then handles speech for the next
 * crossing. Three sets hold the shared state: announcedKeys holds status messages already spoken,
 * and announcedCrossings and preAnnouncedCrossings hold feature indices whose at-crossing and
 * before-crossing speech is done. onRouteChanged empties all three, initializeSpeech starts the
 * TTS, and release shuts it down and drops posted callbacks.
 */
package app.navigation2

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import app.format.FormattedText
import app.format2.FormatterFactory
import app.tracking.TrackRecorder
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.TTS
import com.zendelix.navigation.trueNorthBearing
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.navigation.Announcement
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.sdk.objects.navigation.Speech
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import de.geomobile.tourinfo.R
import kotlin.math.abs

/**
 * Speaks navigation announcements for route course and GPS signal updates.
 */
class RouteAnnouncer(private val context: Context) : RouteCourseManager.Listener,
    TrackRecorder.TrackingListener {

    /**
     * Distance to the route saved when the beside-the-track message is spoken; the far-off check
     * compares against it, and while it is null that check can never pass.
     */
    private var lastDistanceToRoute: Float? = null
    private val tts: TTS = TTS(context)
    /**
     * Posts delayed crossing announcements on the main thread; every route-course update, route
     * change and release removes all its pending messages.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    private val distanceFormatter = FormatterFactory.create(context)
    /**
     * Feature indices of crossings whose at-crossing speech has run, plus the start crossing and
     * crossings skipped when rejoining the route; a crossing that is only scheduled is not added
     * until the delayed call runs.
     */
    private val announcedCrossings = LinkedHashSet<Int>()
    /**
     * Feature indices of crossings whose before-crossing speech is done or should be skipped.
     */
    private val preAnnouncedCrossings = LinkedHashSet<Int>()
    /**
     * Raw meta-text keys of status messages already spoken, plus ANNOUNCEMENT_START; each key
     * blocks a repeat until it is removed.
     */
    private val announcedKeys = LinkedHashSet<String>()

    private var trackRecorder: TrackRecorderSettings = TrackRecorderSettings(context)

    /**
     * Speaks where the route lies relative to the current heading, with the distance; it does
     * nothing on the route or when the raw fix has no bearing, because the relative angle needs a
     * heading.
     */
    private fun announceDirectionToRoute(routeCourse: RouteCourse) {
        if (!trackRecorder.navigationTtsMode.isAudible()) {
            return
        }

        if (routeCourse.onRoute || !routeCourse.locationMatch.rawLocation.hasBearing()) {
            return
        }

        val directionToRoute = routeCourse.directionToRoute ?: return

        val bearing = routeCourse.locationMatch.rawLocation.trueNorthBearing
        val distanceToRoute = routeCourse.locationMatch.distanceToRoute
        // The angle is not normalized here: a route direction of 10 with a bearing of 350 gives
        // -340, and that value is passed on unchanged.
        val deltaDegrees = directionToRoute - bearing
        val metaTextKey = NavigationUtils.getMetaTextKeyFromAngle(deltaDegrees)
        // The meta text is filled with the distance; a null result means nothing is spoken.
        val routeDirectionFormattedText =
            NavigationUtils.formatTextWithDistanceValue(
                distanceFormatter,
                NavigationUtils.getMetaText(context, routeCourse.route, metaTextKey),
                distanceToRoute.toDouble()
            )

        if (routeDirectionFormattedText != null) {
            tts.speak(routeDirectionFormattedText)
        }
    }

    /**
     * Removes keys whose condition no longer holds so the message can be spoken again next time.
     * While heading the wrong way, BACK_ON_THE_TRACK is removed so the later correction is
     * announced; otherwise WRONG_DIRECTION is removed so a new reversal is announced. On the
     * route, the beside and far-off keys are removed; off the route, BACK_ON_THE_TRACK is removed.
     */
    private fun clearResolvedAnnouncements(routeCourse: RouteCourse) {
        if (routeCourse.wrongDirection) {
            announcedKeys.remove(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        } else {
            announcedKeys.remove(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)
        }

        if (routeCourse.onRoute) {
            announcedKeys.remove(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)
            announcedKeys.remove(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
        } else {
            announcedKeys.remove(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        }
    }

    /**
     * Shutting down the TTS and removing pending callbacks together keeps a delayed crossing
     * announcement from running after shutdown.
     */
    fun release() {
        tts.shutdown()
        handler.removeCallbacksAndMessages(null)
    }

    private fun announceCrossing(crossing: RouteCourse.RouteCrossing, routeCourse: RouteCourse) {
        // The index is recorded before the speech check, so a crossing with no speech still counts
        // as announced.
        announcedCrossings.add(crossing.featureIndex)
        val crossingAnnouncement: Announcement = crossing.crossing.announcement
        val speech: Speech = crossingAnnouncement.speech ?: return
        tts.speak(speech.atCrossing)
        val afterCrossing: String? = speech.afterCrossing
        // A blank afterCrossing is skipped; otherwise a linking clause is spoken between the two
        // parts, except for mountain-pass sign codes.
        if (afterCrossing != null && !afterCrossing.isBlank()) {
            val signCode: Sign.Code = crossingAnnouncement.sign.code
            if (!Sign.Code.MOUNTAINPASS_CODES.contains(signCode)) {
                tts.speak(
                    NavigationUtils.getMetaText(
                        context, routeCourse.route,
                        NavigationUtils.MetaTextKey.CLAUSE_LINKAGE
                    )
                )
            }
            tts.speak(afterCrossing)
        }
    }

    /**
     * These tracking callbacks come with the interface and produce no speech.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {

    }

    override fun onTrackingThresholdCrossed(crossed: Boolean) {

    }

    override fun onStateChanged(
        previous: TrackRecorder.RecorderState,
        current: TrackRecorder.RecorderState
    ) {

    }

    override fun onLocationsUpdated(locations: List<Location>) {

    }

    /**
     * Signal available speaks the available text; a lost signal speaks the lost text when
     * previouslyLost is true and the deactivated text when it is false.
     */
    override fun onGPSSignalStateChanged(
        gpsSignalLost: Boolean,
        previouslyLost: Boolean
    ) {
        if (!trackRecorder.navigationTtsMode.isAudible()) return
        if (!trackRecorder.isNavigating) return

        if (!gpsSignalLost) {
            tts.speak(R.string.tracking_gps_available)
        } else {
            if (previouslyLost) {
                tts.speak(R.string.tracking_gps_lost)
            } else {
                tts.speak(R.string.tracking_gps_deactivated)
            }
        }
    }

    override fun onRouteChanged(
        oldRoute: GeoJson?, newRoute: GeoJson?,
        fromUser: Boolean
    ) {
        // When the navigation feature is disabled, the sets and pending callbacks are left as they
        // are.
        if (!NavigationFeature.isNavigationEnabled(context)) {
            return
        }

        // Resetting means the new route gets the start announcement again and every crossing is
        // treated as not yet spoken.
        announcedKeys.clear()
        preAnnouncedCrossings.clear()
        announcedCrossings.clear()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        clearResolvedAnnouncements(routeCourse)

        // Pending crossing speech is cancelled before the audibility and navigation checks, so
        // muting or stopping navigation also drops it.
        handler.removeCallbacksAndMessages(null)

        if (!trackRecorder.navigationTtsMode.isAudible()) return
        if (!trackRecorder.isNavigating) return

        // In LESS mode only crossings on the important speech channel are considered.
        val importance = if (trackRecorder.navigationTtsMode == SpeakerMode.LESS)
            OutputChannel.SPEECH_IMPORTANT
        else OutputChannel.SPEECH


        val nextCrossing = routeCourse.nextCrossing(importance)

        // Until the user has been on the route, only the one-time start announcement runs here;
        // the status branches apply afterwards.
        if (!routeCourse.wasEverOnRouteBefore) {
            if (!announcedKeys.contains(ANNOUNCEMENT_START)) {
                tts.speak(R.string.navigation_lets_go)
                routeCourse.startCrossing?.let { startCrossing ->
                    var distanceToStart = startCrossing.distance
                    if (!routeCourse.onRoute) {
                        distanceToStart += routeCourse.locationMatch.distanceToRoute
                    }
                    val startCrossingAnnouncement = startCrossing.crossing.announcement
                    val speech = startCrossingAnnouncement.speech
                    if (distanceToStart <= 100 && speech != null && speech.atCrossing != null) {
                        tts.speak(speech.atCrossing)
                        speech.afterCrossing?.let { afterCrossing ->
                            tts.speak(
                                NavigationUtils.getMetaText(
                                    context, routeCourse.route,

                                    NavigationUtils.MetaTextKey.CLAUSE_LINKAGE
                                )
                            )
                            tts.speak(afterCrossing)
                        }
                    } else if (!routeCourse.onRoute) {
                        // if the user is off route
                        if (abs(distanceToStart - routeCourse.locationMatch.distanceToRoute) < 100) {
                            // announce distance to start point
                            val distance =
                                NavigationUtils.formatDistance(distanceFormatter, distanceToStart, 50.0)
                            val directionToRoute = routeCourse.directionToRoute

                            val formattedText =
                                if (directionToRoute != null) {
                                    val compassDirectionText = context.resources.getString(
                                        NavigationUtils.announcementResourceFor(
                                            directionToRoute
                                        )
                                    )
                                    FormattedText.createFromResource(
                                        context,
                                        R.string.navigation_start_announcement_with_compass_direction
                                    ).setValue(distance).setCompassDirection(
                                        compassDirectionText
                                    ).build()
                                } else
                                    FormattedText.createFromResource(
                                        context,
                                        R.string.navigation_start_announcement
                                    ).setValue(
                                        distance
                                    ).build()
                            tts.speak(formattedText)
                        } else {
                            // announce distance to route
                            val distance = NavigationUtils.formatDistance(
                                distanceFormatter,
                                routeCourse.locationMatch.distanceToRoute,
                                50.0
                            )
                            val directionToRoute = routeCourse.directionToRoute

                            val formattedText =
                                if (directionToRoute != null) {
                                    val compassDirectionText = context.resources.getString(
                                        NavigationUtils.announcementResourceFor(
                                            directionToRoute
                                        )
                                    )
                                    FormattedText.createFromResource(
                                        context,
                                        R.string.navigation_off_route_announcement_with_compass_direction
                                    ).setValue(distance).setCompassDirection(
                                        compassDirectionText
                                    ).build()
                                } else
                                    FormattedText.createFromResource(
                                        context,
                                        R.string.navigation_off_route_announcement
                                    ).setValue(
                                        distance
                                    ).build()
                            tts.speak(formattedText)
                        }
                    }
                    // The start crossing is marked in both sets whichever branch ran, so the
                    // crossing handling below does not repeat it.
                    preAnnouncedCrossings.add(startCrossing.featureIndex)
                    announcedCrossings.add(startCrossing.featureIndex)
                }
                // The key is added even when there is no start crossing, so the start text is
                // spoken once per route.
                announcedKeys.add(ANNOUNCEMENT_START)
            }
        } else {
            // Just after leaving the route: the beside-the-track text is not spoken for MANUAL
            // input, but the direction is still spoken and the key and distance baseline are still
            // stored; the return skips crossing speech for this update.
            if (routeCourse.previousMatchWasOnRoute && !routeCourse.onRoute) {
                if (!announcedKeys.contains(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)) {
                    val inputType = routeCourse.locationMatch.inputType
                    if (inputType != InputType.MANUAL) {
                        tts.speak(
                            NavigationUtils.getMetaText(
                                context, routeCourse.route,
                                NavigationUtils.MetaTextKey.BESIDE_THE_TRACK
                            )
                        )
                    }
                    announceDirectionToRoute(routeCourse)
                    announcedKeys.add(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)
                    lastDistanceToRoute = routeCourse.locationMatch.distanceToRoute
                    return
                }
            }

            // check if the location is off route for more than 15 seconds and is getting further away
            if (!routeCourse.onRoute && routeCourse.offRouteMillis > 15000L && !announcedKeys.contains(
                    NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue
                )
            ) {

                // The local copy lets the nullable field be smart-cast in the comparison.
                val lastDistanceToRoute = lastDistanceToRoute
                val isGettingFurtherAway =
                    lastDistanceToRoute != null && routeCourse.locationMatch.distanceToRoute > lastDistanceToRoute * 1.2

                if (isGettingFurtherAway) {
                    tts.speak(
                        NavigationUtils.getMetaText(
                            context,
                            routeCourse.route,
                            NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK
                        )
                    )
                    announceDirectionToRoute(routeCourse)
                    announcedKeys.add(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
                    return
                }
            }

            // back on the track
            if (!routeCourse.previousMatchWasOnRoute && routeCourse.onRoute) {
                if (!announcedKeys.contains(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)) {
                    tts.speak(
                        NavigationUtils.getMetaText(
                            context,
                            routeCourse.route,
                            NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
                        )
                    )
                    announcedKeys.add(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                }

                // mark the next crossing as already announced when arriving back on route
                if (nextCrossing != null && routeCourse.shouldAnnounceAtCrossing(nextCrossing)) {
                    announcedCrossings.add(nextCrossing.featureIndex)
                    preAnnouncedCrossings.add(nextCrossing.featureIndex)
                }
                return
            }

            // if the user is heading in the wrong direction
            if (routeCourse.wrongDirection && !announcedKeys.contains(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)) {
                tts.speak(
                    NavigationUtils.getMetaText(
                        context,
                        routeCourse.route,
                        NavigationUtils.MetaTextKey.WRONG_DIRECTION
                    )
                )
                announcedKeys.add(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)
                return
            }

            // After the direction has been corrected
            if (routeCourse.previousMatchWasWrongDirection && !routeCourse.wrongDirection) {

                // The correction text is spoken only if back-on-track was not already spoken; when
                // it was, control falls through to crossing handling.
                if (!announcedKeys.contains(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)) {
                    tts.speak(
                        NavigationUtils.getMetaText(
                            context,
                            routeCourse.route,
                            NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
                        )
                    )
                    announcedKeys.add(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                    return
                }
            }
        }

        // Crossing speech runs only on the route and in the correct direction.
        if (nextCrossing != null && routeCourse.onRoute && !routeCourse.wrongDirection) {
            // check if there is a speech instruction for the particular nextCrossing of the routeCourse
            // and play it if necessary

            nextCrossing.crossing
                ?: return
            // Without speech, both the at-crossing and before-crossing parts are skipped.
            val speech = nextCrossing.crossing.announcement?.speech ?: return
            if (!announcedCrossings.contains(nextCrossing.featureIndex)) {

                val approxTimeToNextCrossing = routeCourse.approximatedMillisTo(nextCrossing)
                // Under 12000 ms away, the announcement is posted 5500 ms early: 9000 gives a 3500
                // ms delay and 4000 gives 0. Each later update cancels and reposts it, so it runs
                // only if no newer update arrives first.
                if (approxTimeToNextCrossing != null && approxTimeToNextCrossing < 12000) {
                    handler.postDelayed(
                        { announceCrossing(nextCrossing, routeCourse) },
                        (approxTimeToNextCrossing - 5500).coerceAtLeast(0)
                    )
                } else if (routeCourse.shouldAnnounceAtCrossing(nextCrossing)) {
                    announceCrossing(nextCrossing, routeCourse)
                }
            }

            // The crossing is marked only when formatting gives text, so a null result is tried
            // again on later updates.
            if (!preAnnouncedCrossings.contains(nextCrossing.featureIndex)) {

                if (routeCourse.shouldAnnounceBeforeCrossing(nextCrossing)) {
                    val beforeCrossing = speech.beforeCrossing
                    if (beforeCrossing != null) {
                        val beforeCrossingSpeechText =
                            NavigationUtils.formatTextWithDistanceValue(
                                distanceFormatter,
                                beforeCrossing, nextCrossing.distance.toDouble()
                            )
                        if (beforeCrossingSpeechText != null) {
                            tts.speak(beforeCrossingSpeechText)
                            preAnnouncedCrossings.add(nextCrossing.featureIndex)
                        }
                    }
                }
            }
        }
    }

    /**
     * Start the initialization process
     */
    fun initializeSpeech() {
        // Starts the TTS engine held by this announcer.
        tts.initialize()
    }

    companion object {
        /**
         * Key in announcedKeys that records the start announcement for the current route.
         */
        private const val ANNOUNCEMENT_START = "announcement_start"
    }
}

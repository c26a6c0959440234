/*
 * Turns one RouteCourse snapshot into a watch display state: a STATE_ id plus a DashboardTexts
 * object that holds the image, two text lines, a colour and an optional display deadline.
 * calculate runs once, from init, and picks the first case that matches in a fixed order:
 * finished, never on route, just left the route, off route for over 15 s, wrong direction,
 * direction corrected, announcement at a crossing, announcement before a crossing, and otherwise
 * plain on-route. The caller then refreshes the chosen texts through update() with the live
 * crossing, speed and location accuracy. notificationNeeded decides which state changes should
 * alert the user.
 */
package com.zendelix.navigation

import android.content.Context
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import app.format2.FormatterFactory
import de.geomobile.tourinfo.R

class WearNavigationState(val context: Context, routeCourse: RouteCourse) {

    val formatter: FormatterFactory = FormatterFactory.create(context)

    /**
     * Holds one of the STATE_ constants. calculate replaces the initial STATE_NONE during
     * construction.
     */
    var id = STATE_NONE
    var dashboardTexts: DashboardTexts? = null
    var text: String? = null

    init {
        calculate(routeCourse)
    }

    private fun calculate(routeCourse: RouteCourse) {
        val upcomingCrossing = routeCourse.nextCrossing(
            OutputChannel.WATCH
        )
        val finishCrossing = routeCourse.finishCrossing
        val finished = routeCourse.finishReached

        if (!finished) {
            if (routeCourse.wasEverOnRouteBefore) {
                // First off-route match after an on-route one. A later off-route match reaches the
                // next branch only after 15 000 ms. For example, with offRouteMillis at 8 000, no
                // wrong direction and the previous match already off route, no branch below
                // matches, so the chain ends at STATE_ON_ROUTE.
                if (routeCourse.previousMatchWasOnRoute && !routeCourse.onRoute) {
                    setState(STATE_GOING_OFF_ROUTE, OffRouteDashboardTexts(STATE_GOING_OFF_ROUTE))
                    return
                } else if (!routeCourse.onRoute && routeCourse.offRouteMillis > 15_000L) {
                    setState(STATE_GONE_OFF_ROUTE, OffRouteDashboardTexts(STATE_GONE_OFF_ROUTE))
                    return
                } else if (routeCourse.wrongDirection) {
                    setState(STATE_WRONG_DIRECTION, OffRouteDashboardTexts(STATE_WRONG_DIRECTION))
                    return
                } else if (routeCourse.previousMatchWasWrongDirection && !routeCourse.wrongDirection) {
                    setState(
                        STATE_RIGHT_DIRECTION_AGAIN,
                        NavigationUtils.getMetaText(
                            context, routeCourse.route,
                            NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
                        )
                    )
                    return
                }
                // On route and approaching a crossing that is not the finish
                else if (upcomingCrossing != null && routeCourse.onRoute && !routeCourse.wrongDirection
                    && (finishCrossing == null || upcomingCrossing.featureIndex != finishCrossing.featureIndex)
                ) {
                    val crossingSpeech = upcomingCrossing.crossing.announcement.speech

                    if (crossingSpeech != null) {
                        // The at-crossing announcement takes precedence over the before-crossing
                        // one. The message is atCrossing, then a space, then for signs that are
                        // not mountain-pass signs the clause linker and a space, then
                        // afterCrossing. For example, "Turn left" + " " + linker + " " + "keep
                        // right".
                        if (routeCourse.shouldAnnounceAtCrossing(upcomingCrossing)) {
                            val message = StringBuilder()

                            message.append(crossingSpeech.atCrossing)

                            crossingSpeech.afterCrossing?.let {
                                message.append(" ")

                                // Add clause linker unless it is a mountain pass sign
                                if (!Sign.Code.MOUNTAINPASS_CODES.contains(
                                        upcomingCrossing.crossing.announcement.sign.code
                                    )
                                ) {
                                    val clauseLinker = NavigationUtils.getMetaText(
                                        context,
                                        routeCourse.route,
                                        NavigationUtils.MetaTextKey.CLAUSE_LINKAGE
                                    )

                                    message.append(clauseLinker).append(" ")
                                }

                                message.append(it)
                            }

                            // A duration of 0 leaves showUntil at -1.
                            setState(
                                STATE_AT_CROSSING,
                                CrossingDashboardTexts(upcomingCrossing, message.toString(), 0L)
                            )

                            return
                        } else if (crossingSpeech.beforeCrossing != null && routeCourse.shouldAnnounceBeforeCrossing(
                                upcomingCrossing
                            )
                        ) {
                            val text = crossingSpeech.beforeCrossing!!

                            // The duration is the estimated time to the crossing minus 11 000 ms,
                            // plus 5 000 ms. For example, 30 000 ms gives 24 000 ms. A null
                            // estimate gives 5 000 ms. An estimate of 4 000 ms gives -2 000, so no
                            // deadline is set.
                            val millis = routeCourse.approximatedMillisTo(upcomingCrossing)

                            val expiresMillis =
                                if (millis != null) millis - 11_000L else 0L

                            setState(
                                STATE_BEFORE_CROSSING,
                                CrossingDashboardTexts(upcomingCrossing, text, expiresMillis + 5000)
                            )

                            return
                        }
                    }
                }

                // Reached when no announcement applies. If both crossings are null, the comparison
                // is null == null, so the result is true.
                val isFinishCrossing = finishCrossing?.featureIndex == upcomingCrossing?.featureIndex

                setState(
                    STATE_ON_ROUTE,
                    OnRouteDashboardTexts(upcomingCrossing, isFinishCrossing)
                )
                return
            } else {
                // The route was never matched yet, so the state is gone-off-route without the 15 s
                // wait.
                setState(
                    STATE_GONE_OFF_ROUTE,
                    OffRouteDashboardTexts(STATE_GONE_OFF_ROUTE)
                )
                return
            }
        } else {
            // Passing no text makes setState use the success title.
            setState(STATE_FINISHED)
            return
        }
    }

    /**
     * A non-null text always becomes PlainDashboardTexts. A null text gives default texts only for
     * FINISHED, BACK_ON_ROUTE and NONE; for any other state, dashboardTexts keeps its previous
     * value.
     */
    private fun setState(state: Int, textOrMetaText: String? = null) {
        this.id = state

        if (textOrMetaText != null) {
            dashboardTexts = PlainDashboardTexts(textOrMetaText)
        } else {
            if (state == STATE_FINISHED) {

                val text = context.getString(R.string.wear_success_title)

                dashboardTexts = PlainDashboardTexts(text)
            } else if (state == STATE_BACK_ON_ROUTE) {

                val text = context.getString(R.string.backOnTheTrack)
                dashboardTexts = PlainDashboardTexts(text)
            } else if (state == WearNavigationState.STATE_NONE) {

                val text = context.getString(R.string.pleaseWait)
                dashboardTexts = PlainDashboardTexts(text)
            }
        }
    }

    /**
     * Stores the state and the texts as given, including null.
     */
    private fun setState(state: Int, dashboardTexts: DashboardTexts?) {
        id = state
        this.dashboardTexts = dashboardTexts
    }

    /**
     * Mutable display model that update() refreshes in place. showUntil stays at -1 unless a
     * subclass sets a deadline.
     */
    abstract class DashboardTexts {
        var image: String? = null
        var upperText: String? = null
        var lowerText: String? = null
        var color: Int = COLOR_NORMAL
        var showUntil: Long = -1 // Epoch millis

        /**
         * Joins the lines with one space, skipping nulls. For example, "200 m" and "Turn left"
         * give "200 m Turn left", and two nulls give an empty string.
         */
        val message: String
            get() {
                val message = StringBuilder()
                upperText?.let {
                    message.append(it)
                }
                lowerText?.let {
                    if (message.isNotEmpty()) {
                        message.append(" ")
                    }

                    message.append(it)
                }

                return message.toString()
            }

        /**
         * Called with live data after construction. Each subclass decides which fields to
         * overwrite.
         */
        abstract fun update(
            currentRouteCrossing: RouteCourse.RouteCrossing?,
            currentSpeed: Float,
            lastLocationAccuracy: Float
        )
    }

    inner class CrossingDashboardTexts(
        val crossing: RouteCourse.RouteCrossing,
        val text: String,
        val duration: Long // Millis
    ) : DashboardTexts() {

        /**
         * showUntil is set from the wall clock when the object is created, not when it is first
         * shown.
         */
        init {
            if (duration > 0) {
                showUntil = System.currentTimeMillis() + duration
            }
        }

        override fun update(
            currentRouteCrossing: RouteCourse.RouteCrossing?,
            currentSpeed: Float,
            lastLocationAccuracy: Float
        ) {
            // Texts are refreshed only while the live crossing is the announced feature. Otherwise
            // the earlier texts stay, but the colour is still reset.
            if (currentRouteCrossing != null && currentRouteCrossing.featureIndex == crossing.featureIndex) {
                // The announcement text is passed through formatTextWithDistanceValue with the
                // live distance in metres.
                this.lowerText = NavigationUtils.formatTextWithDistanceValue(
                    formatter,
                    text,
                    currentRouteCrossing.distance.toDouble()
                )
                upperText = null
                image = null
            }

            color = COLOR_NORMAL
        }
    }

    inner class OnRouteDashboardTexts(val crossing: RouteCourse.RouteCrossing?, private val isFinish: Boolean) :
        DashboardTexts() {

        override fun update(
            currentRouteCrossing: RouteCourse.RouteCrossing?,
            currentSpeed: Float,
            lastLocationAccuracy: Float
        ) {
            // With no upcoming crossing, both text lines are cleared, but the previous image
            // stays.
            if (currentRouteCrossing == null) {
                // No upcoming crossing
                upperText = null
                lowerText = null
            } else if (crossing != null && currentRouteCrossing.featureIndex == crossing.featureIndex) {
                val sign = currentRouteCrossing.crossing.announcement?.sign
                // The alternate sign code is preferred over the plain code.
                image = (sign?.alternateCode ?: sign?.code).toString()

                // A distance above 5 is shown formatted; 5 or less shows the "now" string. For
                // example, 6 gives a distance, and 5 gives "now".
                upperText = if (currentRouteCrossing.distance > 5) {
                    NavigationUtils.formatDistance(formatter, currentRouteCrossing.distance.toDouble())
                } else {
                    context.getString(R.string.nav_now)
                }

                // The finish crossing shows only the distance and image, with no sign text.
                lowerText = if (isFinish) {
                    null
                } else {
                    sign?.text
                }
            }

            color = COLOR_NORMAL
        }
    }

    inner class OffRouteDashboardTexts(val state: Int) : DashboardTexts() {

        override fun update(
            currentRouteCrossing: RouteCourse.RouteCrossing?,
            currentSpeed: Float,
            lastLocationAccuracy: Float
        ) {
            // Wrong direction always shows the wrong-way text. Otherwise, an accuracy above 2.5
            // shows that accuracy as a distance with the to-route hint, and 2.5 or less shows the
            // not-on-route text.
            if (state == STATE_WRONG_DIRECTION) {
                upperText = null
                lowerText = context.getString(R.string.route_navigation_wrong_way)
            } else if (lastLocationAccuracy > 2.5) {
                upperText = NavigationUtils.formatDistance(formatter, lastLocationAccuracy.toDouble())
                lowerText = context.getString(R.string.nav_dashboard_toroute)
            } else {
                upperText = null
                lowerText = context.getString(R.string.nav_dashboard_notonroute)
            }

            // GONE_OFF_ROUTE is shown as danger; GOING_OFF_ROUTE and WRONG_DIRECTION are shown as
            // warnings.
            color = if (state == STATE_GONE_OFF_ROUTE) COLOR_DANGER else COLOR_WARNING
        }
    }

    /**
     * Fixed single-line text in lowerText. update leaves it unchanged.
     */
    inner class PlainDashboardTexts(val text: String) : DashboardTexts() {

        init {
            upperText = null
            lowerText = text
        }

        override fun update(
            currentRouteCrossing: RouteCourse.RouteCrossing?,
            currentSpeed: Float,
            lastLocationAccuracy: Float
        ) {

        }
    }

    /**
     * State values are compared only for equality and carry no ordering.
     */
    companion object {
        const val STATE_NONE = 0
        const val STATE_ON_ROUTE = 9
        const val STATE_GOING_OFF_ROUTE = 4
        const val STATE_WRONG_DIRECTION = 6
        const val STATE_AT_CROSSING = 3
        const val STATE_BACK_ON_ROUTE = 10
        const val STATE_GONE_OFF_ROUTE = 5
        const val STATE_BEFORE_CROSSING = 11
        const val STATE_FINISHED = 8
        const val STATE_RIGHT_DIRECTION_AGAIN = 7


        const val COLOR_NORMAL = 0
        const val COLOR_WARNING = 1
        const val COLOR_DANGER = 2

        /**
         * Alerts only on entering AT_CROSSING, GONE_OFF_ROUTE, BEFORE_CROSSING or FINISHED from a
         * different or unknown state. For example, ON_ROUTE to BEFORE_CROSSING gives true,
         * AT_CROSSING to AT_CROSSING gives false, and any change to ON_ROUTE gives false.
         */
        fun notificationNeeded(previousState: Int?, newState: Int): Boolean {
            when (newState) {
                STATE_AT_CROSSING -> return previousState == null || previousState != newState
                STATE_GONE_OFF_ROUTE -> return previousState == null || previousState != newState
                STATE_BEFORE_CROSSING -> return previousState == null || previousState != newState
                STATE_FINISHED -> return previousState == null || previousState != newState
            }

            return false
        }
    }
}

/*
 * Mails a summary of a recorded track to the developers, but only when the signed-in user is on a
 * fixed ID list and the app uses the production API. shareTrack waits for the user via observeUser
 * and collects the track's metrics, category, start time and contact plus app version into an
 * ordered map. It renders that map as "key: value" lines and sends it with sendDevMail
 * asynchronously; the response goes to onEmailSent.
 */
package app.common

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.settings.VersionInfo
import app.extensions.getDisplayName
import app.membership.observeUser

object TrackSharer {

    /**
     * The IDs of the users whose tracks are mailed to the developers.
     */
    private val trackIds = listOf(
        "23254155",
        "9625905",
        "100103399",
        "18530321",
        "6595261",
        "23440456",
        "62306193",
        "1045201",
        "43206739",
        "1045485",
        "35094543",
        "53482724",
        "43206719",
        "53482817",
        "8221806",
        "42758292",
        "15270535",
        "1045499",
    )

    @JvmStatic
    fun shareTrack(track: Track, fragment: BaseFragment) {
        fragment.observeUser { user ->
            val oax = OAX(fragment.requireContext())

            // All four conditions must hold: a user is present, the server is production, metrics
            // exist, and the user matches one of trackIds as an ID object. Otherwise nothing is
            // sent.
            if (user != null && oax.configuration.apiServer.isProduction() && track.metrics != null
                    && RepositoryManager.instance(oax.context).utils().isContainedIn(user, CollectionUtils.asIdObjectList(trackIds))) {

                // mapOf keeps insertion order, so the mail lines follow this order. Missing values
                // print as "null", e.g. "speed.max: null". The id is the backend ID mapped from
                // the track's local ID. The start time is the first "times" value of the first
                // feature in the first segment, or the literal "null".
                val attributes = mapOf(
                        "id" to RepositoryManager.instance(fragment.requireContext()).mapLocalIdsToBackendIdsOrFail(listOf(track.id)).firstOrNull(),
                        "duration.moving" to track.metrics?.duration?.moving?.toString(),
                        "duration.minimal" to track.metrics?.duration?.minimal?.toString(),
                        "distance.total" to track.metrics?.distance?.total?.toString(),
                        "length" to track.metrics?.length?.toString(),
                        "elevation.ascent" to track.metrics?.elevation?.ascent?.toString(),
                        "elevation.descent" to track.metrics?.elevation?.descent?.toString(),
                        "elevation.maxAltitude" to track.metrics?.elevation?.maxAltitude?.toString(),
                        "elevation.minAltitude" to track.metrics?.elevation?.minAltitude?.toString(),
                        "speed.average" to track.metrics?.speed?.average?.toString(),
                        "speed.max" to track.metrics?.speed?.max?.toString(),
                        "category.id" to track.category?.id,
                        "category.title" to track.category?.title,
                        "contact.email" to user.contact?.email,
                        "track.startTime" to (track.path?.segments?.firstOrNull()?.main?.features?.firstOrNull()?.properties?.path("times")?.firstOrNull()?.longValue()?.toString() ?: "null"),
                        "app.versionSummary" to VersionInfo.versionSummary(),
                        "app.platform" to "android",
                )

                val module = oax.util()
                module
                        .sendDevMail(
                                user.contact?.email ?: "developer@mail.example",
                                "developer@mail.example",
                                "New track from ${user.contact?.email ?: user.getDisplayName()}",
                                attributes.asSequence().map { "${it.key}: ${it.value}" }.joinToString(separator = "\n"),
                        )
                        .async(::onEmailSent)
            }
        }
    }

    /**
     * The response is ignored, so shareTrack gives its caller no result.
     */
    private fun onEmailSent(result: ObjectNode?) {
    }
}

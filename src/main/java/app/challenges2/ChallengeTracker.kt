/*
 * Turns location updates from the track recorder into challenge POI check-ins and a notification.
 * For the newest location, findHitChallenges builds a PoiSpatialIndex from the open collecting
 * POIs of the loaded challenges, or reuses the one built earlier. It then finds which POI areas
 * contain the location, drops POIs already collected and asks the challenges repository to check
 * in the rest. The index, the challenge list and the ignored IDs stay in place until releaseCache,
 * which any create, update or delete broadcast for challenges triggers, so the next location
 * rebuilds them from fresh data.
 */
package app.challenges2

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.challenges.ChallengeFormatter
import app.extensions.requestSyncAndAwait
import app.extensions.toApiLocation
import app.format.FormattedText
import app.tracking.TrackRecorder.RecorderState
import app.tracking.TrackRecorder.TrackingListener
import app.util.PlayerHolder
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.transform
import com.zendelix.showcase.AppNavigation
import de.geomobile.tourinfo.R

class ChallengeTracker(
    private val context: Context
) : TrackingListener, PoiSpatialIndex.PoiIndexListener {

    companion object TrackerHolder : PlayerHolder<ChallengeTracker, Context>(::ChallengeTracker)

    /**
     * Wildcard filters for create, update and delete broadcasts on any challenge, so any change to
     * challenge data invalidates the index.
     */
    private val intentFilters = arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
    )

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) {
                return
            }
            // Drops the index so the next location reloads challenges; releasing also calls
            // onIndexReleased, which unregisters this receiver until the index is rebuilt.
            releaseCache()
        }
    }

    /**
     * Challenges that still had uncollected goal POIs when the index was last built; the cached
     * branch of findHitChallenges reuses them for check-ins.
     */
    private var challenges: MutableList<Challenge> = mutableListOf()
    /**
     * POI IDs collected in some challenge and needed by none; hits on them are dropped before any
     * check-in.
     */
    private var ignoredPoiIds: List<String> = mutableListOf()
    /**
     * Null means the next location rebuilds everything from the repository.
     */
    private var poiCache: PoiSpatialIndex? = null

    /**
     * Called by the index when it is created, or right away when this tracker registers while the
     * index exists; starts listening for challenge changes.
     */
    override fun onIndexReady() {
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        intentFilters.forEach {
            broadcastManager.registerReceiver(receiver, it)
        }
    }

    override fun onIndexReleased() {
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        broadcastManager.unregisterReceiver(receiver)
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // Only the last location of a batch, the newest, is checked.
        val location = locations.lastOrNull() ?: return
        findHitChallenges(location.toApiLocation()).async { result ->
            result ?: return@async
            // The challenges repository is synced for every non-null result, even one without a
            // challenge, and the notification waits for that sync and is shown only if it reports
            // no error.
            RepositoryManager.instance(context).requestSyncAndAwait(type = Repository.Type.CHALLENGES) { error ->
                val challenge = result.first ?: return@requestSyncAndAwait
                if (error == null) {
                    showNotification(challenge)
                }
            }
        }
    }

    override fun onGPSSignalStateChanged(lost: Boolean, wasLost: Boolean) {
        // No-op
    }

    override fun onTrackingThresholdCrossed(started: Boolean) {
        // No-op
    }

    override fun onStateChanged(previous: RecorderState, current: RecorderState) {
        // No-op
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        // No-op
    }

    /**
     * The Pair holds the checked-in challenge or null, plus a flag that is true when hits were
     * found but none were left to check in.
     */
    fun findHitChallenges(apiLocation: ApiLocation): BaseRequest<Pair<Challenge?, Boolean>> {
        // Rebuilds only when no index exists and the SDK is above M; on M and lower poiCache stays
        // null, so the else branch finds no hits and returns Pair(null, false).
        if (poiCache == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val formatter = ChallengeFormatter(context)
            val request = RepositoryManager.instance(context).challenges
                .loadChallenges(ChallengesRepositoryQuery.builder().build())
            // Set in the first chain step and read in the second, carrying the flag across the
            // request chain.
            var isLocalCache = false
            return request.chain { content ->
                val collectingPois = mutableListOf<OoiSnippet>()
                // Collecting POIs of the challenge being processed
                var challengePois: List<OoiSnippet> = mutableListOf()
                // Cleared before refilling so challenges from an earlier build do not linger.
                challenges.clear()
                val allIgnored = mutableListOf<String>()
                var goalPois: List<OoiSnippet>? = null
                content.forEach {
                    val challenge = it
                    if (formatter.isIgnored(challenge)) {
                        return@forEach
                    }
                    goalPois = challenge.challengeParticipant?.goal?.collectingPois
                    if (goalPois.isNullOrEmpty()) {
                        return@forEach
                    }
                    val progress = challenge.challengeParticipant.progress
                    // IDs this challenge already counts as collected; they remove its own POIs
                    // from the open list and feed allIgnored.
                    val ignored = formatter.collectedPoiIds(progress).toMutableList()
                    allIgnored.addAll(ignored)
                    challengePois = challenge.challengeParticipant.goal.collectingPois
                    val uncollectedPois = challengePois.filter { poi -> poi.id !in ignored }
                    // Only challenges with at least one open POI are kept for check-in.
                    if (!uncollectedPois.isEmpty()) {
                        challenges.add(challenge)
                        collectingPois.addAll(uncollectedPois)
                    }
                }
                // A POI collected in one challenge stays open while another challenge still needs it.
                ignoredPoiIds = allIgnored - collectingPois.map { it.id }.toSet()
                // If the index already exists, registering calls onIndexReady right away;
                // otherwise indexSnippets creates the index and sends onIndexReady then.
                val cache = PoiSpatialIndex.PoiIndexHolder.get(context).apply {
                    registerListener(this@ChallengeTracker)
                }
                poiCache = cache
                poiCache?.indexSnippets(collectingPois)
                val hitIds = poiCache?.findPoiIds(apiLocation)
                if (hitIds.isNullOrEmpty()) {
                    isLocalCache = false
                    ResultRequest(emptyList<String>())
                } else if (collectingPois.isEmpty()) {
                    isLocalCache = true
                    ResultRequest(emptyList<String>())
                } else {
                    // Example: hits [p1, p2] with p1 ignored leave [p2], the flag false and a
                    // check-in for p2; hits [p1] alone leave an empty list and the flag true.
                    filterIgnored(hitIds).let { filtered ->
                        isLocalCache = filtered.isEmpty()
                        ResultRequest(filtered)
                    }
                }
            }.chain { content ->
                if (content.isEmpty()) {
                    ResultRequest(Pair(null, isLocalCache))
                } else {
                    // Any result of the check-in is paired with the flag false.
                    requestCheckins(content, challenges, apiLocation).transform {
                        Pair(it, false)
                    }
                }
            }
        } else {
            // Reuses the index and challenges from the last build; hits that are all ignored yield
            // the flag true.
            val hitIds = poiCache?.findPoiIds(apiLocation)
            return if (hitIds.isNullOrEmpty()) {
                ResultRequest(Pair(null, false))
            } else {
                filterIgnored(hitIds).let {
                    if (it.isEmpty()) {
                        ResultRequest(Pair(null, true))
                    } else {
                        requestCheckins(it, challenges, apiLocation).transform {
                            Pair(it, false)
                        }
                    }
                }
            }
        }
    }

    private fun requestCheckins(
        poiIds: List<String>?,
        challenges: List<Challenge>,
        location: ApiLocation
    ): BaseRequest<Challenge> {
        // Null or empty IDs yield a request with a null result, without contacting the repository.
        if (poiIds.isNullOrEmpty()) {
            return ResultRequest(null)
        }
        val poiChallenges = mutableListOf<androidx.core.util.Pair<Challenge, List<OoiSnippet>>>()
        // Pairs each challenge with those of its goal collecting POIs that were hit; challenges
        // with none are left out of the check-in request.
        challenges.forEach { challenge ->
            val relevantPois = challenge.goal.collectingPois
                ?.filter { poi -> poi.id in poiIds }
            if (relevantPois == null || relevantPois.isEmpty()) {
                return@forEach
            }
            poiChallenges.add(androidx.core.util.Pair(challenge, relevantPois))
        }
        return RepositoryManager.instance(context).challenges.tryPoiCheckin(poiChallenges, location)
    }

    /**
     * Copies the hits and removes each ignored ID; remove drops only the first occurrence, so a
     * hit ID listed twice stays once.
     */
    private fun filterIgnored(ids: List<String>): List<String> {
        val filteredIds = ids.toMutableList()
        ignoredPoiIds.forEach { id ->
            if (ids.contains(id)) {
                filteredIds.remove(id)
            }
        }
        return filteredIds
    }

    fun releaseCache() {
        poiCache?.releaseIndex()
        poiCache = null
    }

    /**
     * Title and body come from string resources, with placeholders replaced by the challenge title
     * and its formatted progress; tapping opens the challenge and dismisses the notification.
     */
    private fun showNotification(challenge: Challenge) {
        val builder = NotificationCompat.Builder(
            context,
            context.getString(R.string.notification_channel_other_id)
        )
            .setSmallIcon(R.drawable.ic_challenges_24dp)
            .setContentTitle(
                FormattedText.createFromResource(
                    context,
                    R.string.challenges_notification_poi_title
                ).replace("{title}", challenge.title)
                    .build()
            )
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    AppNavigation.challengeIntent(
                        context,
                        challenge.id
                    ),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setContentText(
                FormattedText.createFromResource(
                    context,
                    R.string.challenges_notification_poi_body
                ).replace(
                    "{progress}",
                    ChallengeFormatter(context).format(challenge)
                )
                    .replace("{challenge_title}", challenge.title)
                    .build()
            )
            .setAutoCancel(true)
        val notificationManager = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed ID makes each new check-in notification replace the one shown before.
        notificationManager.notify(67581, builder.build())
    }
}

package app.challenges

import android.content.Context
import app.format.FormattedText
import app.format2.FormatterFactory
import com.zendelix.sdk.objects.ooi.ChallengeGoal
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.ChallengeProgress
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.utils.TimestampUtils
import de.geomobile.tourinfo.R
import kotlin.math.roundToInt

/**
 * Texts and states of a challenge: its title with the goal filled in, the time left, and the
 * participant's progress (achieved, remaining, percentage).
 */
class ChallengeFormatter(private val context: Context) {

    private val formatters = FormatterFactory.fromContext(context)

    /** A template title with "{goal}" replaced by the goal, e.g. "Hike {goal}" → "Hike 100 km". */
    fun format(templateTitle: String, goal: ChallengeGoal?): String =
        templateTitle.replace("{goal}", goal?.let { formatGoal(it) }.orEmpty())

    /** The participant's progress in the challenge. */
    fun format(challenge: ChallengeSnippet): String = formatProgress(challenge.challengeParticipant?.progress)

    fun formatGoal(goal: ChallengeGoal): String = formatValues(goal.distance, goal.elevationGain, goal.time, goal.trackCount, goal.poiCount)

    /** "N days" left until the end of a running challenge, null otherwise. */
    fun formatDurationLeft(snippet: ChallengeSnippet): String? {
        if (!snippet.isRunning) return null
        val end = TimestampUtils.millisFromIso8601Timestamp(snippet.endDateTime)
        if (end <= 0) return null
        val days = ((end - System.currentTimeMillis()) / DAY_MILLIS).toInt().coerceAtLeast(0)
        return FormattedText.createFromQuantity(context, R.plurals.day_quantity, days).build()
    }

    /** The completed share in percent (0 to 100), null without progress. */
    fun percentage(participant: ChallengeParticipant?): Int? = participant?.progress?.percentageCompleted?.roundToInt()

    fun formatProgress(progress: ChallengeProgress?): String =
        progress?.percentageCompleted?.let { "${it.roundToInt()} %" } ?: achievedText(progress)

    fun progressText(participant: ChallengeParticipant?): String? = percentage(participant)?.let { "$it %" }

    fun achievedText(progress: ChallengeProgress?): String = if (progress == null) "" else
        formatValues(progress.distanceCompleted, progress.elevationGainCompleted, progress.timeCompleted, progress.trackCountCompleted, progress.poisCompleted)

    fun remainingText(participant: ChallengeParticipant?): String = participant?.progress?.let {
        formatValues(it.distanceRemaining, it.elevationGainRemaining, it.timeRemaining, it.trackCountRemaining, it.poisRemaining)
    }.orEmpty()

    fun collectedPoiIds(progress: ChallengeProgress?): List<String> = progress?.completedPoiIds.orEmpty()

    fun hasJoined(challenge: ChallengeSnippet): Boolean = challenge.challengeParticipant != null

    fun isCompleted(challenge: ChallengeSnippet): Boolean = (percentage(challenge.challengeParticipant) ?: 0) >= 100

    /** Not joined yet and still open. */
    fun isJoinable(challenge: ChallengeSnippet): Boolean = !hasJoined(challenge) && !challenge.isFinished

    /** Over for the participant: the challenge ended or the goal is reached. */
    fun isFinished(challenge: ChallengeSnippet): Boolean = challenge.isFinished || isCompleted(challenge)

    /** A participant can no longer leave a challenge that is over for them. */
    fun isChallengeLocked(challenge: ChallengeSnippet): Boolean = isFinished(challenge)

    /** The completion block shows once the participant reached the goal. */
    fun isDisplayable(challenge: ChallengeSnippet): Boolean = hasJoined(challenge) && isCompleted(challenge)

    /** Only running challenges the user joined and has not completed are tracked. */
    fun isIgnored(challenge: ChallengeSnippet): Boolean = !hasJoined(challenge) || !challenge.isRunning || isCompleted(challenge)

    /** The first set value: distance and elevation in metres, time in seconds, or counts. */
    private fun formatValues(distance: Double?, elevation: Double?, time: Double?, tracks: Int?, pois: Int?): String = when {
        distance != null -> formatters.createDistanceFormatter().formatDistance(distance)
        elevation != null -> formatters.createMeasurementFormatter().formatAltitude(elevation)
        time != null -> FormattedText.createFromQuantity(context, R.plurals.hour_quantity, (time / 3600).roundToInt()).build()
        tracks != null -> FormattedText.createFromQuantity(context, R.plurals.track_quantity, tracks).build()
        pois != null -> FormattedText.createFromQuantity(context, R.plurals.poi_quantity, pois).build()
        else -> ""
    }

    private companion object {
        const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    }
}

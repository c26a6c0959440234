/*
 * Turns a tracked tour into a Health Connect payload for the wear communication layer. Each
 * segment becomes a health segment with its time span, distance, ascent, one average speed sample
 * and any heart rate samples. Segments with too few times or a non-positive duration are skipped.
 * The accepted segments also set the span of a single exercise session record.
 */
package app.healthconnect

import android.content.Context
import de.geomobile.tourinfo.R
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.wearcommunication.payloads.HealthConnectPayload
import com.zendelix.wearcommunication.payloads.HealthConnectPayload.HealthExerciseSessionRecord
import com.zendelix.wearcommunication.payloads.HealthConnectPayload.HealthHeartRateSample
import com.zendelix.wearcommunication.payloads.HealthConnectPayload.HealthSegment
import com.zendelix.wearcommunication.payloads.HealthConnectPayload.HealthSpeedSample

object HealthConnectPayloadBuilder {
  fun buildPayload(
    localId: String?,
    tracked: TourPath,
    context: Context
  ): HealthConnectPayload? {
    val segments = tracked.segments
    val payload = HealthConnectPayload()
    payload.localId = localId

    // These hold the span of the whole session, from the first accepted segment's start to the
    // last accepted segment's end.
    var start: Long? = null
    var end: Long? = null

    for (segment in segments) {
      // Times and heart rates come only from the first feature's properties of each segment's main
      // collection; a missing array yields an empty list, so the segment is skipped.
      val testStartAndEndProperty = segment.main.features.firstOrNull()?.properties
      val times = testStartAndEndProperty?.path("times")?.map {
        it.asLong()
      } ?: emptyList()

      if (times.size < 2) {
        // A segment needs at least a start and an end time
        continue
      }
      val heartrates =
        segment.main.features.firstOrNull()?.properties?.path("heartrates")?.map {
          it.asDouble()
        } ?: emptyList()

      val timeStart = times.first()
      val timeEnd = times.last()

      // This also rules out a zero duration, which the speed division below would otherwise divide
      // by.
      if (timeEnd <= timeStart) {
        continue
      }

      if (start == null) {
        start = timeStart
      }
      end = timeEnd

      // The speed treats times as milliseconds: times [1000, 61000] with length 120 give 120 /
      // (60000 / 1000) = 2.0 per second.
      payload.add(
        HealthSegment(
          timeStart,
          timeEnd,
          if (!segment.length.isInfinite() && !segment.length.isNaN()) {
            // Length and ascent are kept only when they are finite and above 1.0; otherwise the
            // field is null.
            segment.length.takeIf { it > 1.0 }
          } else {
            null
          },
          if (!segment.ascent.isInfinite() && !segment.ascent.isNaN()) {
            segment.ascent.takeIf { it > 1.0 }
          } else {
            null
          },
          null,
          mutableListOf(
            HealthSpeedSample(
              timeStart, segment.length / ((times.last() - times.first()).toDouble() / 1000),
            )
          ), if (heartrates.size == times.size) {
            // Heart rates are used only when they pair index for index with times; readings of 1.0
            // or less are dropped, and an empty result becomes null.
            mutableListOf<HealthHeartRateSample>().apply {
              times.indices.forEach {
                if (heartrates[it] > 1.0) {
                  add(HealthHeartRateSample(times[it], heartrates[it]))
                }
              }
            }.takeIf {
              it.isNotEmpty()
            }
          } else {
            null
          },
        )
      )
    }

    // Null means no segment passed the checks above.
    if (start == null) {
      return null
    }
    if (end == null) {
      return null
    }

    payload.exercise = (
      HealthExerciseSessionRecord(
        start,
        end,
        "hiking",
        context.getString(R.string.app__display_name),
        null
      )
    )

    return payload
  }
}

/*
 * Writes workout data from a HealthConnectPayload into Health Connect and deletes it again by ID.
 * Payloads come either from a recorded Track, built by HealthConnectPayloadBuilder, or as bytes in
 * a watch request. Both paths launch a coroutine that calls jsonToHealthConnect. That method turns
 * each segment into distance, elevation, speed, heart-rate and calorie records, plus one exercise
 * session with pauses, and writes only the types whose write permission is granted. The client is
 * created on first use and cached, and availability, enablement and a stored rejection flag are
 * all derived from it.
 */
package app.healthconnect

import android.content.Context
import android.os.Build
import de.geomobile.tourinfo.R
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.HealthConnectPayload
import app.util.PlayerHolder as SingletonHolder
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.roundToLong
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSegment
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Velocity

class HealthConnectManager(private val context: Context) {

    enum class AvailabilityStatus {
        INSTALLED,
        NOT_INSTALLED,
        NOT_SUPPORTED
    }

    companion object : SingletonHolder<HealthConnectManager, Context>(::HealthConnectManager)

    /**
     * Stays null until getClient succeeds; a failed creation leaves it null, so the next call
     * tries again.
     */
    private var client: HealthConnectClient? = null

    /**
     * True only on API 26 or later when the segment_util_health_connect_supported resource flag is
     * set; this does not check whether a client can be created.
     */
    fun isSupportedOnDevice(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.resources.getBoolean(R.bool.segment_util_health_connect_supported)
        ) {
            true
        } else {
            false
        }
    }

    /**
     * The client is checked first, so a device that yields a client reports INSTALLED even if the
     * resource flag is false. NOT_INSTALLED means the version and flag pass but no client could be
     * created.
     */
    fun getAvailability(): AvailabilityStatus {
        return when {
            getClient() != null -> AvailabilityStatus.INSTALLED
            isSupportedOnDevice() -> AvailabilityStatus.NOT_INSTALLED
            else -> AvailabilityStatus.NOT_SUPPORTED
        }
    }

    /**
     * A stored rejection wins over an available client; without one, enabled simply means a client
     * can be created.
     */
    fun isEnabled(): Boolean {
        val prefs = context.getSharedPreferences("health_connect_preferences", Context.MODE_PRIVATE)
        if (prefs.getBoolean("user_rejected", false)) {
            return false
        }
        return getClient() != null
    }

    /**
     * Writes the same preferences file and key that isEnabled reads, asynchronously through apply.
     * No method in this class clears the flag.
     */
    fun markUserRejected() {
        val prefs = context.getSharedPreferences("health_connect_preferences", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("user_rejected", true).apply()
    }

    fun getClient(): HealthConnectClient? {
        if (client == null) {
            try {
                val applicationContext = context.applicationContext
                // getOrCreate throws when Health Connect is unavailable, and the catch below turns
                // that into a null result.
                client = HealthConnectClient.getOrCreate(applicationContext)
            } catch (e: Exception) {
                // HealthConnect not available
            }
        }
        return client
    }

    /**
     * Returns at once, and below API 26 it does nothing. The context argument, not the
     * constructor's, is used for the permission check and payload building.
     */
    fun insertTrack(track: Track, context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GlobalScope.launch {
                // The payload is built only when hasSomePermission returns true; the per-type
                // write checks follow in jsonToHealthConnect.
                if (HealthConnectPermissions.hasSomePermission(context)) {
                    val payload = HealthConnectPayloadBuilder.buildPayload(
                        track.id,
                        track.path,
                        context
                    )

                    // A null payload from the builder writes nothing.
                    payload?.also {
                        jsonToHealthConnect(it)
                    }
                }
            }
        }
    }

    fun insertFitnessFromWatch(request: DataPackage, requestHandler: RequestHandler) {
        // Decoding runs on the calling thread, before the API level check.
        val payload = HealthConnectPayload.fromBytes(request.payload)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GlobalScope.launch {
                jsonToHealthConnect(payload)

                // The reply carries only the incoming databaseId and status 2. It is sent after
                // jsonToHealthConnect returns, including when that returned early without a
                // client; below API 26 no reply is sent.
                val healthResponse = HealthConnectPayload()
                healthResponse.databaseId = payload.databaseId
                healthResponse.status = 2
                requestHandler.sendResponse(request, healthResponse)
            }
        }
    }

    /**
     * Reads the granted permissions once, builds all records in memory, then inserts them. Any
     * type whose write permission is missing is silently left out.
     */
    suspend fun jsonToHealthConnect(payload: HealthConnectPayload) {
        val client = getClient() ?: return

        val grantedPermissions = client.permissionController.getGrantedPermissions()
        val records = mutableListOf<Record>()
        val pauses = mutableListOf<ExerciseSegment>()
        // All records share this Metadata; when payload.localId is set it becomes their
        // clientRecordId, which delete later matches.
        val dataRecord = payload.localId?.let { Metadata.unknownRecordingMethod(it) } ?: Metadata.unknownRecordingMethod()
        // The device's current offset is applied to every start and end time, regardless of when
        // the segments were recorded.
        val zoneOffset = OffsetDateTime.now().offset

        // End of the previous segment in epoch milliseconds; 0 means no segment has been seen yet.
        var lastSegmentTime: Long = 0

        payload.segments?.forEach {
            val elevationGain = it.elevationGain
            if (elevationGain != null) {
                if (grantedPermissions.contains(HealthPermission.getWritePermission(ElevationGainedRecord::class))) {
                    records.add(
                        ElevationGainedRecord(
                            Instant.ofEpochMilli(it.start),
                            zoneOffset,
                            Instant.ofEpochMilli(it.end),
                            zoneOffset,
                            Length.meters(elevationGain),
                            dataRecord
                        )
                    )
                }
            }
            // Distance and elevation values are taken as meters.
            val distance = it.distance
            if (distance != null) {
                if (grantedPermissions.contains(HealthPermission.getWritePermission(DistanceRecord::class))) {
                    records.add(
                        DistanceRecord(
                            Instant.ofEpochMilli(it.start),
                            zoneOffset,
                            Instant.ofEpochMilli(it.end),
                            zoneOffset,
                            Length.meters(distance),
                            dataRecord
                        )
                    )
                }
            }
            if (grantedPermissions.contains(HealthPermission.getWritePermission(SpeedRecord::class))) {
                val segmentSamples = mutableListOf<SpeedRecord.Sample>()
                // Each sample keeps its own time, while the record spans the segment's start to
                // end.
                it.speed?.forEach { sample ->
                    segmentSamples.add(
                        SpeedRecord.Sample(
                            Instant.ofEpochMilli(sample.time),
                            Velocity.metersPerSecond(sample.speed)
                        )
                    )
                }
                // A null or empty speed list adds no SpeedRecord for this segment.
                if (segmentSamples.isNotEmpty()) {
                    records.add(
                        SpeedRecord(
                            Instant.ofEpochMilli(it.start),
                            zoneOffset,
                            Instant.ofEpochMilli(it.end),
                            zoneOffset,
                            segmentSamples,
                            dataRecord
                        )
                    )
                }
            }
            if (grantedPermissions.contains(HealthPermission.getWritePermission(HeartRateRecord::class))) {
                val segmentSamples = mutableListOf<HeartRateRecord.Sample>()
                it.heartRate?.forEach { sample ->
                    if (sample.heartrate > 1 && sample.heartrate < 300)
                        segmentSamples.add(
                            HeartRateRecord.Sample(
                                Instant.ofEpochMilli(sample.time),
                                sample.heartrate.roundToLong()
                            )
                        )
                }
                if (segmentSamples.isNotEmpty()) {
                    records.add(
                        HeartRateRecord(
                            Instant.ofEpochMilli(it.start),
                            zoneOffset,
                            Instant.ofEpochMilli(it.end),
                            zoneOffset,
                            segmentSamples,
                            dataRecord
                        )
                    )
                }
            }
            // Pauses are only collected when the session can be written. For example, a segment
            // ending at 60000 followed by one starting at 90000 gives a pause from 60000 to 90000.
            // The first segment, and segments that touch or overlap, give none.
            if (grantedPermissions.contains(HealthPermission.getWritePermission(ExerciseSessionRecord::class))) {
                // gap between the end of the previous segment and the start of this one: a pause of the session
                if (lastSegmentTime > 0 && lastSegmentTime < it.start) {
                    pauses.add(
                        ExerciseSegment(
                            Instant.ofEpochMilli(lastSegmentTime),
                            Instant.ofEpochMilli(it.start),
                            ExerciseSegment.EXERCISE_SEGMENT_TYPE_PAUSE
                        )
                    )
                }
            }
            // Calories are written as kilocalories of active energy.
            val calories = it.calories
            if (calories != null) {
                if (grantedPermissions.contains(HealthPermission.getWritePermission(ActiveCaloriesBurnedRecord::class))) {
                    records.add(
                        ActiveCaloriesBurnedRecord(
                            Instant.ofEpochMilli(it.start),
                            zoneOffset,
                            Instant.ofEpochMilli(it.end),
                            zoneOffset,
                            Energy.kilocalories(calories),
                            dataRecord
                        )
                    )
                }
            }

            // Set after the pause check, so that check compares this segment's start with the
            // previous segment's end.
            lastSegmentTime = it.end
        }
        // The session record comes after all segment records; without payload.exercise, the
        // collected pauses are discarded.
        if (grantedPermissions.contains(HealthPermission.getWritePermission(ExerciseSessionRecord::class))) {
            payload.exercise?.also {
                // A type string missing from the library's map falls back to
                // EXERCISE_TYPE_OTHER_WORKOUT.
                records.add(
                    ExerciseSessionRecord(
                        Instant.ofEpochMilli(it.start),
                        zoneOffset,
                        Instant.ofEpochMilli(it.end),
                        zoneOffset,
                        dataRecord,
                        ExerciseSessionRecord.EXERCISE_TYPE_STRING_TO_INT_MAP[it.type]
                            ?: ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
                        it.title,
                        it.notes,
                        pauses
                    )
                )
            }
        }

        // Inserts one record per call, so a rejected record is only logged and does not stop the
        // rest. Nothing is retried or reported to the caller.
        records.forEach {
            try {
                client.insertRecords(
                    listOf(it)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Each ID launches its own coroutine through delete, so this returns before any deletion
     * finishes.
     */
    fun deleteRecords(ids: MutableList<String>) {
        ids.forEach {
            delete(it)
        }
    }

    /**
     * Returns without launching anything when no client can be created.
     */
    fun delete(id: String) {
        val client = getClient() ?: return

        GlobalScope.launch {
            val grantedPermissions = client.permissionController.getGrantedPermissions()

            // Lists the six record types jsonToHealthConnect writes; each is deleted only if its
            // write permission is currently granted.
            val deletePermissions = arrayOf(
                ExerciseSessionRecord::class,
                HeartRateRecord::class,
                SpeedRecord::class,
                DistanceRecord::class,
                ActiveCaloriesBurnedRecord::class,
                ElevationGainedRecord::class
            )

            deletePermissions.forEach {
                if (grantedPermissions.contains(HealthPermission.getWritePermission(it))) {
                    try {
                        // The ID goes into the client record ID list, not the record ID list, so
                        // it matches records written with payload.localId as their clientRecordId.
                        client.deleteRecords(
                            it,
                            listOf(),
                            listOf(id)
                        )
                    } catch (e: Exception) {
                        // ignore the failure and continue with the next record type
                    }
                }
            }

        }
    }
}

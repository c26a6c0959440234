package app.healthconnect

import android.content.Context
import android.os.Build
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
import s1.l_2
import s1.m_2
import s1.n0_2
import s1.n_2
import s1.q_2
import s1.s_2
import s1.u0_2

class HealthConnectManager(private val context: Context) {

    enum class AvailabilityStatus {
        INSTALLED,
        NOT_INSTALLED,
        NOT_SUPPORTED
    }

    companion object : SingletonHolder<HealthConnectManager, Context>(::HealthConnectManager)

    private var client: l1.a_2? = null

    fun isSupportedOnDevice(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.resources.getBoolean(R.bool.segment_util_health_connect_supported)
        ) {
            true
        } else {
            false
        }
    }

    fun getAvailability(): AvailabilityStatus {
        return when {
            // A client that can be created counts as INSTALLED even when isSupportedOnDevice() is
            // false.
            getClient() != null -> AvailabilityStatus.INSTALLED
            isSupportedOnDevice() -> AvailabilityStatus.NOT_INSTALLED
            else -> AvailabilityStatus.NOT_SUPPORTED
        }
    }

    fun isEnabled(): Boolean {
        val prefs = context.getSharedPreferences("health_connect_preferences", Context.MODE_PRIVATE)
        // A stored rejection overrides an available client. Nothing in this class clears the flag.
        if (prefs.getBoolean("user_rejected", false)) {
            return false
        }
        return getClient() != null
    }

    fun markUserRejected() {
        val prefs = context.getSharedPreferences("health_connect_preferences", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("user_rejected", true).apply()
    }

    fun getClient(): l1.a_2? {
        // A successful client is cached. If creation throws, client stays null and creation is
        // retried on the next call.
        if (client == null) {
            try {
                val applicationContext = context.applicationContext
                client = l1.a_2.b(applicationContext)
            } catch (e: Exception) {
                // HealthConnect not available
            }
        }
        return client
    }

    fun insertTrack(track: Track, context: Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            GlobalScope.launch {
                // This uses the context parameter, not the manager's field. A null payload writes
                // nothing.
                if (HealthConnectPermissions.hasSomePermission(context)) {
                    val payload = HealthConnectPayloadBuilder.buildPayload(
                        track.id,
                        track.path,
                        context
                    )

                    payload?.also {
                        jsonToHealthConnect(it)
                    }
                }
            }
        }
    }

    fun insertFitnessFromWatch(request: DataPackage, requestHandler: RequestHandler) {
        // The payload is parsed before the version check, so malformed bytes throw on the caller's
        // thread on any API level.
        val payload = HealthConnectPayload.fromBytes(request.payload)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GlobalScope.launch {
                jsonToHealthConnect(payload)

                // This response is sent after the write attempt even if some inserts failed or no
                // client existed. Below API 26, no response is sent.
                val healthResponse = HealthConnectPayload()
                healthResponse.databaseId = payload.databaseId
                healthResponse.status = 2
                requestHandler.sendResponse(request, healthResponse)
            }
        }
    }

    suspend fun jsonToHealthConnect(payload: HealthConnectPayload) {
        // Without a client, nothing is written and the call returns normally.
        val client = getClient() ?: return

        // Permissions are read once per call. Each record type below is only built when its own
        // permission is granted.
        val grantedPermissions = client.d().c(HealthConnectPermissions.getRequiredPermissions())
        val records = mutableListOf<n0_2>()
        // All records share this metadata, so they all carry the payload's localId as their client
        // record id.
        val dataRecord = t1.c_2(clientRecordId = payload.localId)
        // The device's current offset is used for every timestamp, whatever offset applied when
        // the data was recorded.
        val zoneOffset = OffsetDateTime.now().offset

        var lastSegmentTime: Long = 0

        payload.segments?.forEach {
            val elevationGain = it.elevationGain
            if (elevationGain != null) {
                if (grantedPermissions.contains(r1.b_2.a(m_2::class))) {
                    records.add(
                        m_2(
                            Instant.ofEpochMilli(it.start),
                            zoneOffset,
                            Instant.ofEpochMilli(it.end),
                            zoneOffset,
                            v1.d_2.a(elevationGain),
                            dataRecord
                        )
                    )
                }
            }
            val distance = it.distance
            if (distance != null) {
                if (grantedPermissions.contains(r1.b_2.a(l_2::class))) {
                    records.add(
                        l_2(
                            Instant.ofEpochMilli(it.start),
                            zoneOffset,
                            Instant.ofEpochMilli(it.end),
                            zoneOffset,
                            v1.d_2.a(distance),
                            dataRecord
                        )
                    )
                }
            }
            if (grantedPermissions.contains(r1.b_2.a(u0_2::class))) {
                val segmentSamples = mutableListOf<u0_2.e_2>()
                it.speed?.forEach { sample ->
                    segmentSamples.add(
                        u0_2.e_2(
                            Instant.ofEpochMilli(sample.time),
                            v1.p_2.a(sample.speed)
                        )
                    )
                }
                // No record is added when the segment has no speed samples.
                if (segmentSamples.isNotEmpty()) {
                    records.add(
                        u0_2(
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
            if (grantedPermissions.contains(r1.b_2.a(s_2::class))) {
                val segmentSamples = mutableListOf<s_2.b_2>()
                it.heartRate?.forEach { sample ->
                    if (sample.heartrate > 1 && sample.heartrate < 300)
                        segmentSamples.add(
                            s_2.b_2(
                                Instant.ofEpochMilli(sample.time),
                                sample.heartrate.roundToLong()
                            )
                        )
                }
                // No record is added when every reading was filtered out or none was sent.
                if (segmentSamples.isNotEmpty()) {
                    records.add(
                        s_2(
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
            if (grantedPermissions.contains(r1.b_2.a(n_2::class))) {
                // gap between the end of the previous segment and the start of this one
                if (lastSegmentTime > 0 && lastSegmentTime < it.start) {
                    records.add(
                        n_2(
                            Instant.ofEpochMilli(lastSegmentTime),
                            zoneOffset,
                            Instant.ofEpochMilli(it.start),
                            zoneOffset,
                            "pause",
                            dataRecord
                        )
                    )
                }
            }
            val calories = it.calories
            if (calories != null) {
                if (grantedPermissions.contains(r1.b_2.a(s1.a_2::class))) {
                    records.add(
                        s1.a_2(
                            Instant.ofEpochMilli(it.start),
                            zoneOffset,
                            Instant.ofEpochMilli(it.end),
                            zoneOffset,
                            v1.b_2.a(calories),
                            dataRecord
                        )
                    )
                }
            }

            // This runs for every segment, even when no record was added for it, so the next pause
            // always starts at the end of the previous segment.
            lastSegmentTime = it.end
        }
        // The exercise record is only added when the payload carries an exercise.
        if (grantedPermissions.contains(r1.b_2.a(q_2::class))) {
            payload.exercise?.also {
                records.add(
                    q_2(
                        Instant.ofEpochMilli(it.start),
                        zoneOffset,
                        Instant.ofEpochMilli(it.end),
                        zoneOffset,
                        it.type,
                        it.title,
                        it.notes,
                        dataRecord
                    )
                )
            }
        }

        // Each record is inserted in its own call, so one rejected record is logged and skipped
        // without dropping the rest of the batch.
        records.forEach {
            try {
                client.b(
                    listOf(it)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun deleteRecords(ids: MutableList<String>) {
        // Each id starts its own coroutine. The order in which they finish is not defined.
        ids.forEach {
            delete(it)
        }
    }

    fun delete(id: String) {
        val client = getClient() ?: return

        GlobalScope.launch {
            val grantedPermissions =
                client.d().c(HealthConnectPermissions.getRequiredPermissions())

            val deletePermissions = arrayOf(
                q_2::class,
                s_2::class,
                u0_2::class,
                l_2::class,
                s1.a_2::class,
                n_2::class,
                m_2::class
            )

            // A failed delete for one type is ignored so the remaining types are still tried.
            deletePermissions.forEach {
                if (grantedPermissions.contains(r1.b_2.a(it))) {
                    try {
                        client.e(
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

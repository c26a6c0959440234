package app.pelvanix

import android.content.Context
import android.os.BatteryManager

import com.zendelix.sdk.OAX
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.pelvanix.DeviceInfo
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils

import app.location.LocationHelper

import app.extensions.toApiLocation

import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Changes to the queue are synchronized on the queue itself. pendingCount counts submissions that
 * are currently in flight.
 */
class PelvaNixSendQueue(val oa: OAX) {
    val queue = LinkedList<PelvaNixMessage>()
    var lastSentTime = 0L
    var pendingCount = AtomicInteger()

    /**
     * Append message to current queue
     */
    fun enqueue(message: PelvaNixMessage?) {
        // Null messages are dropped, and a message equal to one already queued is not added again.
        if (message == null) return
        synchronized(queue) {
            if (!queue.contains(message)) {
                queue.add(message)
            }
        }
    }

    /**
     * Build a message from current location and battery level
     */
    fun buildMessage(): PelvaNixMessage {
        val location = LocationHelper.lastKnownLocation(oa.context)

        val builder = PelvaNixMessage.builder()
                .point(location?.toApiLocation())
                .accuracy(location?.accuracy?.toDouble())
                .deviceInfo(oa.pelvaNix().createDeviceInfo())

        val batteryManager = oa.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return builder
                .batteryPercent(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                .speed(if (location?.hasSpeed() == true) location.speed.toDouble() else 0.0)
                .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
                .expectNextDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
                .build()
    }

    /**
     * Submit a single message or all messages in the queue
     *
     * @param message new message or null to send queue
     * @param forced if true, also submit last update after the queue has been sent
     */
    suspend fun submit(message: PelvaNixMessage?, forced: Boolean): CommunityResult<Boolean>? {
        return when (message) {
            // The queue is only sent while at most one submission is pending. Without a message it
            // is sent if it has any entries, otherwise only the current position. With a message
            // it takes at least two queued entries.
            null -> if (queue.size > 0 && pendingCount.get() <= 1) submitQueue(forced) else submitLastUpdate()
            else -> if (queue.size > 1 && pendingCount.get() <= 1) submitQueue(forced) else submitSinglePosition(message)
        }
    }

    /**
     * Just submit current location
     */
    private suspend fun submitLastUpdate(): CommunityResult<Boolean>? {
        val positionResult = oa.pelvaNix().send(listOf(buildMessage()))
                .coroutine.load()

        if (positionResult?.data == true) {
            // Reset timer
            lastSentTime = 0L
        }

        return positionResult
    }

    /**
     * Submit all messages in the queue. Split into multiple calls if there are more
     * than 25 messages.
     *
     * Queued messages are sent without expected next time and with only the external device id,
     * the last message is sent first with the full device info.
     *
     * On success the sent messages are removed from the queue and, if [forced], the last update
     * is submitted as well.
     *
     * @param forced if true, also try to submit last update
     */
    private suspend fun submitQueue(forced: Boolean): CommunityResult<Boolean>? {
        val deviceInfo = oa.pelvaNix().createDeviceInfo()

        // The count goes up before sending and down in finally, so it comes back down even when
        // the load throws.
        pendingCount.incrementAndGet()
        var response: CommunityResult<Boolean>? = null

        try {
            // Above 25 entries, the last message is taken out and sent first with the full device
            // info. The rest go in chunks of 25, e.g. 60 entries give 1, then 25, 25, 9.
            val snapshot = synchronized(queue) { ArrayList(queue) }
            if (snapshot.size > 25) {
                val lastMessage = snapshot[snapshot.size - 1]
                val lastUpdateMessage = lastMessage.newBuilder().deviceInfo(deviceInfo).build()

                val chain = CollectionUtils.splitBy(snapshot.subList(0, snapshot.size - 1), 25)
                val chainRequests = ArrayList<List<PelvaNixMessage>>(chain.size)

                for (messages in chain) {
                    val requestMessages = ArrayList<PelvaNixMessage>()
                    for (message in messages) {
                        val requestMessage = message.newBuilder()
                                .expectNextDateTime(null).deviceInfo(DeviceInfo.builder().externalId(deviceInfo.externalId).build()).build()
                        requestMessages.add(requestMessage)
                    }
                    chainRequests.add(requestMessages)
                }

                var request = oa.pelvaNix().send(listOf(lastUpdateMessage))
                for (requestMessages in chainRequests) {
                    request = request.chainOptional {
                        oa.pelvaNix().send(requestMessages)
                    }
                }

                response = request.coroutine.load()
            } else {
                response = oa.pelvaNix().send(snapshot)
                        .coroutine.load()
            }

            // Sent messages are only removed from the queue when the response data is true. The
            // result of the forced update is not returned.
            if (response?.data == true) {
                synchronized(queue) { queue.removeAll(snapshot) }
                lastSentTime = System.currentTimeMillis()
                if (forced) submitLastUpdate()
            }
        } finally {
            pendingCount.decrementAndGet()
        }

        return response
    }

    /**
     * Submit a single message and remove it from the queue on success.
     */
    private suspend fun submitSinglePosition(message: PelvaNixMessage): CommunityResult<Boolean>? {
        var response: CommunityResult<Boolean>? = null

        pendingCount.incrementAndGet()
        try {
            response = oa.pelvaNix().send(listOf(message))
                    .coroutine.load()

            if (response?.data == true) {
                // Only this message is removed from the queue; other entries stay queued.
                removeFromQueue(message)
                lastSentTime = System.currentTimeMillis()
            }
        } finally {
            pendingCount.decrementAndGet()
        }

        return response
    }

    private fun removeFromQueue(message: PelvaNixMessage) {
        synchronized(queue) {
            queue.remove(message)
        }
    }
}

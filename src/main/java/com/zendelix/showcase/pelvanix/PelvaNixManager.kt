/*
 * Turns location updates into paced outgoing position messages. As an Observer of Location,
 * onChanged filters each fix, builds a PelvaNixMessage, enqueues it in the PelvaNixSendQueue and
 * passes it to sendLocation. sendLocation submits inside an oax coroutine under a partial wake
 * lock. After each submit it notifies time listeners and, once sendingUntil has passed, asks
 * PelvaNixService to stop. start and stop flip active and notify status listeners, and stop also
 * submits a final message marked last.
 */
package com.zendelix.showcase.pelvanix

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import app.pelvanix.PelvaNixSendQueue
import app.common.CrashlyticsAccess
import app.extensions.toApiLocation
import app.util.PlayerHolder

import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.OAApplication

import kotlinx.coroutines.launch

class PelvaNixManager private constructor(context: Context) : Observer<Location?> {

    /**
     * One instance is built through this companion from the constructor reference;
     * PelvaNixPreferences reaches it with getInstance(context).
     */
    companion object :
        PlayerHolder<PelvaNixManager, Context>(::PelvaNixManager)

    var active = false
        private set
    /**
     * Wall-clock deadline in epoch millis, checked after every submit; null means sharing has no
     * deadline.
     */
    var sendingUntil: Long? = null
    /**
     * Wall-clock time of the last send from onChanged; 0 means nothing was sent yet, so the next
     * fix goes through the first-fix filter instead of the interval check.
     */
    private var lastSentTime = 0L

    private var beaconRepository: PelvaNixSendQueue? = null

    private val appContext = context.applicationContext
    private val oax = OAX(context)
    private val timeListeners = mutableListOf<TimeListener>()
    private val statusListeners = mutableListOf<StatusListener>()
    private val batteryManager =
        context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?

    init {
        beaconRepository = PelvaNixSendQueue(oax)
    }

    interface TimeListener {
        fun onTimeChanged(time: Long)
    }

    interface StatusListener {
        fun onStatusChanged(active: Boolean)
    }

    /**
     * Taken from the send queue's lastSentTime, not from this class's own field; 0 when there is
     * no queue.
     */
    val sendingInterval: Long get() = beaconRepository?.lastSentTime ?: 0L

    override fun onChanged(value: Location?) {
        val location = value ?: return

        val message = buildMessage(location)
        if (lastSentTime == 0L) {

            // skip the first fix if it's too old
            val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
            // Age is measured in ms on the elapsed-realtime clock, so a fix taken 90,000,000,000
            // ns ago is 90,000 ms old and is skipped, as is one with accuracy over 250 m;
            // lastSentTime stays 0, so the next fix faces the same test.
            if (age > 60 * 1000 || location.accuracy > 250) { return }

            beaconRepository?.enqueue(message)
            sendLocation(message)
            lastSentTime = System.currentTimeMillis()
        } else {
            val now = System.currentTimeMillis()
            // The gap is the larger of the user interval and a floor of 2,000 ms with fast beacon
            // on, or 60,000 ms otherwise; a 30 s setting without fast beacon still waits 60,000
            // ms, and fixes inside the gap are dropped.
            if (now - lastSentTime > maxOf(
                    PelvaNixPreferences(appContext).getSendingIntervalMillis(),
                    if (OAApplication.getServices(appContext)?.isFastBeaconEnabled == true) 2000L else 60_000L
                )) {
                beaconRepository?.enqueue(message)
                sendLocation(message)
                lastSentTime = now
            }
        }
    }

    fun buildMessage(location: Location?, last: Boolean = false): PelvaNixMessage {
        val messageBuilder = PelvaNixMessage.builder()
            .point(location?.toApiLocation())
            .accuracy(location?.accuracy?.toDouble())
            .deviceInfo(oax.pelvaNix().createDeviceInfo())
            .batteryPercent(batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .speed(if (location?.hasSpeed() == true) location.speed.toDouble() else 0.0)
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))

        // A last message sets its expected next time to now, so no further send is announced;
        // otherwise it is now plus the same gap that onChanged applies.
        val nextDate = when {
            last -> TimestampUtils.iso8601Timestamp(System.currentTimeMillis())
            else -> {
                // predict estimated time until next sending event
                val predictedNext = System.currentTimeMillis() + maxOf(
                    PelvaNixPreferences(appContext).getSendingIntervalMillis(),
                    if (OAApplication.getServices(appContext)?.isFastBeaconEnabled == true) 2000L else 60_000L
                )
                TimestampUtils.iso8601Timestamp(predictedNext)
            }
        }

        messageBuilder.expectNextDateTime(nextDate)

        return messageBuilder.build()
    }

    fun addTimeListener(listener: TimeListener) {
        if (!timeListeners.contains(listener)) {
            timeListeners.add(listener)
        }
    }

    fun removeTimeListener(listener: TimeListener) {
        if (timeListeners.contains(listener)) {
            timeListeners.remove(listener)
        }
    }

    fun notifyTimeListeners() {
        val sendingInterval = sendingInterval
        timeListeners.forEach { it.onTimeChanged(sendingInterval) }
    }

    fun notifyStatusListeners() {
        statusListeners.forEach { it.onStatusChanged(active) }
    }

    fun sendLocation(message: PelvaNixMessage?, last: Boolean = false) {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager

        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OAapp::BBSendingWakelock")

        // The 30 s timeout frees the lock even if the coroutine never gets to its release, which
        // is why the release first checks isHeld.
        wakeLock.acquire(30 * 1000L)

        // Send queued loccations
        oax.launch {
            val result = beaconRepository?.submit(message, last)
            if (result?.data == false) {
                CrashlyticsAccess.recordError("locationQueue sending result ${result.data}")
            }
            if (result?.error != null) {
                CrashlyticsAccess.recordError("locationQueue sending error ${result.error.toString()}")
            }

            // Only the final submit from stop() cancels oax, and it does so after the submit has
            // returned.
            if (last) {
                cancelRequests()
            }
            notifyTimeListeners()

            // Because this runs only after a submit, the stop request goes out with the first send
            // at or past the deadline, not at the deadline itself.
            sendingUntil?.let {
                if (it <= System.currentTimeMillis()) {
                    val intent = Intent(appContext, PelvaNixService::class.java).apply {
                        action = "action_beacon_stop"
                    }
                    ContextCompat.startForegroundService(appContext, intent)
                }
            }

            if (wakeLock.isHeld)
                wakeLock.release()
        }
    }

    fun start() {
        active = true
        notifyStatusListeners()
    }

    fun stop() {
        active = false
        notifyStatusListeners()
        // The final message carries no location; its coroutine cancels oax work once the submit
        // ends.
        sendLocation(null, true)
        timeListeners.clear()
    }

    fun cancelRequests() {
        oax.cancel()
    }
}

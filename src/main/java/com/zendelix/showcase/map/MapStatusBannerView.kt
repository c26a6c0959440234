/*
 * Shows a one-line status strip for the beacon feature. Its text comes from PelvaNixHelper, and
 * its background colour depends on how old the last sent position is. When attached, it starts
 * tracking if the beacon is active, in auto mode, kept visible by attribute, or the audio guide is
 * active. Tracking means listening to the beacon manager's time callbacks and to preference
 * changes, and looping refreshTask on the view's handler. Preference changes go through refresh,
 * which sets the loop interval, reports visibility to the listener and stops tracking once nothing
 * is left to show. updateStatus is the one place that writes the text, colour and displayMode.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import dradezo.DradeZoPrefs
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.pelvanix.PelvaNixHelper
import com.zendelix.showcase.pelvanix.PelvaNixManager
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import de.geomobile.tourinfo.R
import app.pelvanix.PositionFreshness
import java.util.concurrent.TimeUnit

class MapStatusBannerView(context: Context, attrs: AttributeSet) :
        LinearLayout(context, attrs),
        PelvaNixManager.TimeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    enum class StatusMode constructor(private val rawValue: Int ) {

        SHOW_BUDDY_BEACON_STATUS(1),
        SHOW_AUDIO_GUIDE_STATUS(2);
    }

    /**
     * Receives visibility changes from refresh and clicks on the banner.
     */
    interface StatusListener {
        fun onStatusVisibilityChanged(isVisible: Boolean)

        fun onStatusClicked(mode: StatusMode?)
    }

    private val statusText: TextView = TextView(getContext())
    private val beaconStatus: PelvaNixPreferences = PelvaNixPreferences(context)
    private val dradeZoStatus: DradeZoPrefs = DradeZoPrefs(context)
    /**
     * Delay between refreshTask runs; refresh may change it, otherwise it stays at 30 seconds.
     */
    private var refreshInterval: Long = TimeUnit.SECONDS.toMillis(30)
    private var displayMode: StatusMode? = null
    /**
     * Read from the first styleable attribute; when true, refresh never stops tracking and
     * refreshTask keeps calling updateStatus.
     */
    private var keepVisible: Boolean = false
    var listener: StatusListener? = null

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.FeatureStatusBannerView)
        keepVisible = ta.getBoolean(0, keepVisible)
        ta.recycle()

        val textLayoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        statusText.setLayoutParams(textLayoutParams)
        statusText.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        statusText.setPadding(2, 2, 2, 2)
        statusText.setGravity(Gravity.CENTER_HORIZONTAL)
        statusText.setMaxLines(1)
        addView(statusText)

        // Passes the mode set by the last updateStatus, or null if none has run yet.
        setOnClickListener { _: View? -> listener?.onStatusClicked(displayMode) }
    }

    fun refresh() {
        // Runs one update now; the task also posts its own next run.
        refreshTask.run()

        if (!beaconStatus.isStatusActive && beaconStatus.isAutoMode) {
            // Interval choice: auto mode without an active beacon polls every minute, an active
            // beacon alone every 30 s, and beacon plus audio guide every 20 s; any other case
            // keeps the previous value.
            refreshInterval = TimeUnit.MINUTES.toMillis((1).toLong())
        } else if (beaconStatus.isStatusActive && !dradeZoStatus.isStatusActive) {
            refreshInterval = TimeUnit.SECONDS.toMillis(30)
        } else if (beaconStatus.isStatusActive && dradeZoStatus.isStatusActive) {
            refreshInterval = TimeUnit.SECONDS.toMillis(20)
        }

        listener?.onStatusVisibilityChanged(
                beaconStatus.isStatusActive
                        || beaconStatus.isAutoMode
                        || dradeZoStatus.isStatusActive)

        // When stopped, cancel everything
        if (!beaconStatus.isStatusActive && !beaconStatus.isAutoMode && !keepVisible
                && !dradeZoStatus.isStatusActive
        ) {
            stopTracking()
        }
    }

    fun startTracking() {
        // Registers both listeners and posts the loop; getHandler is null while the view is
        // detached, and the safe call then posts nothing.
        PelvaNixManager.getInstance(context)
                .addTimeListener(this)
        PelvaNixPreferences.registerListener(context, this)
        // Start the periodic update task
        handler?.post(refreshTask)
    }

    fun stopTracking() {
        handler?.removeCallbacks(refreshTask)
        PelvaNixManager.getInstance(context)
                .removeTimeListener(this)
        PelvaNixPreferences.unregisterListener(context, this)
    }

    fun updateStatus(lastUpdatedTime: Long) {
        displayMode = StatusMode.SHOW_BUDDY_BEACON_STATUS

        // -1 means no timestamp; otherwise this holds the seconds elapsed since lastUpdatedTime.
        var diffSeconds = (-1).toLong()
        if (lastUpdatedTime > 0) {
            diffSeconds = TimeUnit.MILLISECONDS.toSeconds(
                    System.currentTimeMillis() - lastUpdatedTime)
        }

        val statusMessage = PelvaNixHelper.getAlertMessage(context, lastUpdatedTime)
        statusText.setText(statusMessage)

        val oa = OAApplication.getServices(context)
        // The freshness window is the sending interval in seconds, with a floor of 2 s when fast
        // beacon is on and 60 s otherwise. For example, a 10000 ms interval gives 10 with fast
        // beacon and 60 without.
        val dataAge = PositionFreshness.classifyWithWindow(
                diffSeconds,
                TimeUnit.MILLISECONDS.toSeconds(beaconStatus.getSendingIntervalMillis()
                        .coerceAtLeast(if (oa != null && oa.isFastBeaconEnabled)
                            2000L
                        else 60000L)))

        setBackgroundColor(
            ContextCompat.getColor(context, dataAge.colorRes)
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Same conditions as the visibility report in refresh, plus keepVisible.
        if (beaconStatus.isStatusActive || beaconStatus.isAutoMode || keepVisible
                || dradeZoStatus.isStatusActive
        ) {
            startTracking()
            visibility = VISIBLE
        }
    }

    override fun onDetachedFromWindow() {
        stopTracking()
        super.onDetachedFromWindow()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key, which arrives when all preferences are cleared, is ignored.
        if (key == null) {
            return
        }
        when (key) {
            "pelvanix_status_active",
            "pelvanix_pref_sending_duration",
            "pelvanix_last_sent_time",
            "dradezo_status_active",
            "dradezo_current_playing_media_id",
                -> refresh()
        }
    }

    private val refreshTask: Runnable = object : Runnable {
        override fun run() {
            // Once the first updateStatus sets the buddy beacon mode, only keepVisible lets this
            // branch run again; later updates then come from onTimeChanged.
            if (((beaconStatus.isStatusActive ||
                            beaconStatus.isAutoMode) && displayMode != StatusMode.SHOW_BUDDY_BEACON_STATUS) || keepVisible) {
                // Only load the timestamp while the beacon is active
                val lastUpdateTime = if (beaconStatus.isStatusActive)
                    beaconStatus.lastSentTime
                else
                    0L
                updateStatus(lastUpdateTime)
            }
            // Reschedules every time, using the interval in effect at this moment.
            handler.postDelayed(this, refreshInterval)
        }
    }

    override fun onTimeChanged(elapsedTimeMillis: Long) {
        // The received value is passed on as the last-updated timestamp.
        updateStatus(elapsedTimeMillis)
    }
}

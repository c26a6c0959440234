/*
 * Stores the location-sharing settings in one private SharedPreferences file and turns them into
 * the values other code reads. Enums are saved by ordinal and rebuilt by indexing values(). The
 * send interval is held as a string of seconds and converted to milliseconds for PelvaNixManager's
 * pacing. Paused watching ids live in a string set, and ShareDuration renders its own labels,
 * reading the manager's sendingUntil to describe when sharing ends.
 */
package com.zendelix.showcase.pelvanix

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils

import app.format.FormattedText
import app.format.TimeFormatter
import app.format2.FormatterFactory

import de.geomobile.tourinfo.R

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Every instance reads the same "pelvanix_preferences" file, so creating one per call sees
 * shared state.
 */
class PelvaNixPreferences(
    private val context: Context) {

    private val prefs = context.getSharedPreferences(
        "pelvanix_preferences",
        Context.MODE_PRIVATE
    )

    companion object {

        // The listener is registered on the shared file, so it fires for changes made through any
        // instance; SharedPreferences keeps listeners weakly, so the caller must hold its own
        // reference.
        @JvmStatic
        fun registerListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            PelvaNixPreferences(context).prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            PelvaNixPreferences(context).prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    enum class SendingMode(private val rawValue: String) {
        INTERVAL("interval"),
        AUTO("auto"),
        MANUAL("manual");
    }

    /**
     * Declaration order is the stored form: setShareDuration saves the ordinal, so inserting or
     * reordering constants changes what saved values mean.
     */
    enum class ShareDuration(private val rawValue: Int) {
        THREE(3), SIX(6), NINE(9), TWELVE(12), EIGHTEEN(18), TWENTYFOUR(24), FORTYEIGHT(48), SEVENTYTWO(72);

        val hours get() = rawValue

        /**
         * next and previous clamp at the ends: SIX.next() is NINE, SEVENTYTWO.next() stays
         * SEVENTYTWO, and THREE.previous() stays THREE.
         */
        fun next(): ShareDuration {
            return if (ordinal + 1 < values().size) values()[ordinal + 1] else values()[ordinal]
        }

        fun previous(): ShareDuration {
            return if (ordinal - 1 > -1) values()[ordinal - 1] else values()[ordinal]
        }

        fun formatLabel(context: Context): String {
            return FormatterFactory
                .create(context)
                .createTimeFormatter()
                .formatSecondary(rawValue.toDouble())
                .formatDurationText(false)
        }

        fun describeUntil(context: Context): String {
            // This end time is used when the manager has no deadline: TWELVE gives now plus
            // 43,200,000 ms.
            val safeTime: Long =  TimeUnit.HOURS.toMillis(rawValue.toLong()) + System.currentTimeMillis()
            val time = PelvaNixManager
                .getInstance(context)
                .sendingUntil ?: safeTime
            // A relative phrase at day resolution in abbreviated form, shown alongside the clock
            // time HH:mm in the default locale.
            val relativeText = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
            val dateString = SimpleDateFormat("HH:mm", Locale.getDefault()).format(time)

            val formattedArrivalTime = FormatterFactory.create(context).createTextFormatter().formatTime(time).formatWithFlags(
                131092)
            // The branch follows this constant, not the chosen end time: FORTYEIGHT and SEVENTYTWO
            // show the formatted arrival time, and shorter durations show the relative phrase,
            // both through the same string resource.
            return when {
                rawValue >= FORTYEIGHT.rawValue ->
                    FormattedText
                        .createFromResource(context, R.string.pelvanix_share_fixed_body)
                        .setValue("$formattedArrivalTime $dateString")
                        .build()
                else -> FormattedText
                    .createFromResource(context, R.string.pelvanix_share_fixed_body)
                    .setValue("$relativeText $dateString")
                    .build()
            }

        }
    }


    fun setShareDuration(duration: ShareDuration) {
        prefs.edit().putInt("pelvanix_pref_sending_duration_until_interval", duration.ordinal).apply()
    }

    /**
     * Saved as an ordinal under its own key and defaulting to MANUAL when unset, so the order of
     * the SendingMode constants must stay fixed.
     */
    var sendingMode: SendingMode
        get() = SendingMode.values()[prefs.getInt("pelvanix_pref_sending_duration", SendingMode.MANUAL.ordinal)]
        set(mode) = prefs.edit().putInt("pelvanix_pref_sending_duration", mode.ordinal).apply()

    fun setSendingIntervalValue(value: String) {
        prefs.edit().putString(context.getString(R.string.preference_key_buddy_beacon_sending_interval), value).apply()
    }

    fun getShareDuration() = ShareDuration.values()[prefs.getInt("pelvanix_pref_sending_duration_until_interval", ShareDuration.THREE.ordinal)]

    /**
     * Hours count only in INTERVAL mode; AUTO and MANUAL give 0 whatever duration is stored.
     */
    val sendingDurationHours get() = if (sendingMode == SendingMode.INTERVAL) getShareDuration().hours else 0

    /**
     * Returns true if current sending mode is AUTO
     */
    val isAutoMode get() = sendingMode == SendingMode.AUTO

    /**
     * The key comes from a string resource; when the value is unset, the default is the entry at
     * index 6 of the values array.
     */
    fun getSendingIntervalValue() =  prefs.getString(context.getString(R.string.preference_key_buddy_beacon_sending_interval),
        context.resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[6])

    /**
     * The value is in seconds: "300" becomes 300,000 ms, null falls back to 120 s, which is
     * 120,000 ms, and a non-numeric string makes toLong throw.
     */
    fun getSendingIntervalMillis(): Long {
        val value = getSendingIntervalValue()?.toLong() ?: 120L
        return TimeUnit.SECONDS.toMillis(value)
    }

    /**
     * Persisted separately from PelvaNixManager's in-memory lastSentTime; 0 when never written.
     */
    var lastSentTime: Long
        get() = prefs.getLong("pelvanix_last_sent_time", 0)
        set(value) = prefs.edit().putLong("pelvanix_last_sent_time", value).apply()

    var isStatusActive: Boolean
        get() = prefs.getBoolean("pelvanix_status_active", false)
        set(active) = prefs.edit().putBoolean("pelvanix_status_active", active).apply()

    fun getPausedWatchingList(): Set<String> {
        return prefs.getStringSet("pelvanix_paused_watching_list", mutableSetOf()) ?: mutableSetOf()
    }

    fun isWatchingPaused(id: String) = getPausedWatchingList().contains(id)

    /**
     * Null or empty input writes nothing; otherwise the set is read, copied, extended and written
     * back with one apply.
     */
    fun addPausedWatching(list: List<String>?) {
        list?.let {
            if (it.isNotEmpty()) {
                // The stored set is copied because the set returned by getStringSet must not be
                // changed in place; ids that are already present leave it unchanged.
                val currentSet = prefs.getStringSet("pelvanix_paused_watching_list", mutableSetOf())?.toMutableSet() ?: mutableSetOf<String>()
                currentSet.addAll(it)
                prefs.edit().putStringSet("pelvanix_paused_watching_list", currentSet).apply()
            }
        }
    }

    fun removePausedWatching(list: List<String>?) {
        list?.let {
            if (it.isNotEmpty()) {
                // Same read-copy-write as addPausedWatching; ids that are not present are ignored.
                val currentSet = prefs.getStringSet("pelvanix_paused_watching_list", mutableSetOf())?.toMutableSet() ?: mutableSetOf<String>()
                currentSet.removeAll(it)
                prefs.edit().putStringSet("pelvanix_paused_watching_list", currentSet).apply()
            }
        }
    }

    fun shouldShowLocationHistory() = prefs.getBoolean("pelvanix_show_location_history_on_map", false)

    fun setShowLocationHistory(shouldShow: Boolean) {
        prefs.edit().putBoolean("pelvanix_show_location_history_on_map", shouldShow).apply()
    }
}

package app.pelvanix

import de.geomobile.tourinfo.R

/**
 * Age category for a report coordinate, used for the marker colors
 */
enum class PositionFreshness {
    FRESH,   // within the interval
    RECENT,  // within one interval past
    STALE,   // within one day past
    OLD;     // older than one day

    val colorRes: Int
        get() = when (this) {
            FRESH -> R.color.oa_map_position_color
            RECENT -> R.color.oa_orange
            STALE -> R.color.oa_red_delete
            OLD -> R.color.oa_gray_9f
        }

    companion object {

        /**
         * Classifies a point given its age Δt (in seconds) and update interval:
         *  - FRESH   : 0 ≤ Δt ≤ interval
         *  - RECENT  : interval < Δt ≤ interval + 300
         *  - STALE   : interval + 300 < Δt ≤ 86400
         *  - OLD     : otherwise
         */
        fun classifyWithWindow(ageSeconds: Long, intervalSeconds: Long): PositionFreshness = when {
            // The ranges share their end points. `when` takes the first match, so Δt == interval
            // is FRESH and a negative age is OLD.
            ageSeconds in 0L..intervalSeconds -> FRESH
            ageSeconds in intervalSeconds..(intervalSeconds + 300L) -> RECENT
            ageSeconds in (intervalSeconds + 300L)..86_400L -> STALE
            else -> OLD
        }

        // fixed interval of 90 seconds
        @JvmStatic
        fun classifyAge(ageSeconds: Long): PositionFreshness = when {
            // Boundaries go to the earlier branch: 90 is FRESH, 300 RECENT, 86400 STALE. Negative
            // ages fall through to OLD.
            ageSeconds in 0L..90L -> FRESH
            ageSeconds in 90L..300L -> RECENT
            ageSeconds in 300L..86_400L -> STALE
            else -> OLD
        }
    }
}

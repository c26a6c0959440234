package com.zendelix.showcase.map

import de.geomobile.tourinfo.R

enum class CameraTrackingMode {

    /**
     * Do not follow the user's location
     */
    NONE,

    /**
     * Track the user's location
     */
    FOLLOW,

    /**
     * Track the user's location and bearing
     */
    FOLLOW_WITH_BEARING,

    /**
     * Track the user's location and heading (compass)
     */
    FOLLOW_WITH_HEADING;

    /**
     * The cycle is NONE → FOLLOW → FOLLOW_WITH_BEARING → FOLLOW. This method never returns NONE or
     * FOLLOW_WITH_HEADING, and FOLLOW_WITH_HEADING also falls back to FOLLOW.
     */
    fun next(): CameraTrackingMode {
        return when(this) {
            NONE -> FOLLOW;
            FOLLOW -> FOLLOW_WITH_BEARING;
            FOLLOW_WITH_BEARING -> FOLLOW
            FOLLOW_WITH_HEADING -> FOLLOW
        }
    }

    /**
     * True for every mode except NONE, the same as isActive.
     */
    val isEnabled: Boolean
        get() = (this != NONE)

    /**
     * The color to tint the location dot in the specified CameraTrackingMode
     */
    fun getColorRes(): Int {
        return when (this) {
            // 0 is not a valid resource id and signals that no tint applies.
            NONE -> { 0 }
            else -> { R.color.oa_map_position_color }
        }
    }

    /**
     * The icon to show in the location dot in the specified CameraTrackingMode
     */
    fun getIconRes(): Int {
        return when (this) {
            FOLLOW_WITH_BEARING -> { R.drawable.ic_line_of_sight }
            FOLLOW_WITH_HEADING -> { R.drawable.ic_line_of_sight }
            else -> { R.drawable.ic_map_cross_hair_32dp }
        }
    }

    val isActive: Boolean
        get() = (this != NONE)
}

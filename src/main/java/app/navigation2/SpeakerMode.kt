package app.navigation2

import com.fasterxml.jackson.annotation.JsonProperty

import de.geomobile.tourinfo.R

/**
 * Represents the current speaker mode.
 */
enum class SpeakerMode(val rawValue: String) {

    /**
     * The JSON names equal rawValue, so Jackson and fromRawValue read the same strings.
     */
    @JsonProperty("none")
    NONE("none"),

    @JsonProperty("less")
    LESS("less"),

    @JsonProperty("more")
    MORE("more");

    /**
     * Each mode has its own icon.
     */
    fun getIconRes() = when (this) {
        NONE -> R.drawable.ic_speaker_mute_24dp
        LESS -> R.drawable.ic_speaker_important_24dp
        MORE -> R.drawable.ic_speaker_24dp
    }

    /**
     * Step to the next mode, which is NONE -> MORE -> LESS.
     */
    fun next(): SpeakerMode {
        return when (this) {
            NONE -> MORE
            LESS -> NONE
            MORE -> LESS
        }
    }

    /**
     * Return `true` for every mode except [NONE].
     */
    fun isAudible(): Boolean {
        return this != NONE
    }

    companion object {

        /**
         * Return the [SpeakerMode] whose raw value matches [name], or [MORE] as a fallback.
         */
        fun fromRawValue(name: String) =
            values().find { it.rawValue == name } ?: MORE

    }

}

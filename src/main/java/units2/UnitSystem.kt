package units2

import java.util.Locale

/**
 * Available systems of measurement.
 */
enum class UnitSystem {

    /**
     * International System of Units (SI). Always uses metric units.
     */
    METRIC,

    /**
     * Imperial units.
     */
    IMPERIAL,

    /**
     * Default system of measurement.
     */
    DEFAULT,
    ;

    /**
     * Resolves [DEFAULT] based on locale and returns the unit system for the current locale.
     * Otherwise, returns `this`.
     */
    fun resolve(locale: Locale): UnitSystem = when (this) {
        // DEFAULT is never returned, because detect yields only IMPERIAL or METRIC.
        UnitSystem.DEFAULT -> Companion.detect(locale)
        else -> this
    }

    /**
     * detect looks only at the locale's country, never its language; unlisted countries get
     * METRIC.
     */
    companion object {

        /**
         * Determines the default [UnitSystem] for a given [locale].
         */
        fun detect(locale: Locale): UnitSystem = when (locale.country) {
            "US",
            "LR",
            "GB",
            "MM",
            -> UnitSystem.IMPERIAL
            else -> UnitSystem.METRIC
        }
    }
}

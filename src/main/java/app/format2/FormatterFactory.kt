package app.format2

import android.content.Context
import androidx.preference.PreferenceManager
import de.geomobile.tourinfo.R
import units2.UnitSystem
import java.util.Locale

/**
 * A factory to create formatters.
 * A default factory may be retrieved with [FormatterFactory.fromContext], that works in the default locale
 * and with the unit systems stored in the preferences.
 */
class FormatterFactory private constructor(
	private val context: Context,
	val locale: Locale,
	val unitSystem: UnitSystem,
	val secondaryUnitSystem: UnitSystem
) {

	fun createMeasurementFormatter(): MeasurementFormatter = MeasurementFormatter(context, locale, unitSystem)

	/**
	 * The unresolved unitSystem is passed; AreaFormatter compares it directly with METRIC.
	 */
	fun createAreaFormatter(): AreaFormatter = AreaFormatter(context, locale, unitSystem)

	fun createCoordinateFormatter(): CoordinateFormatter = CoordinateFormatter(context, locale)

	fun createDurationFactory(): DurationFactory = DurationFactory(context, locale)

	fun createTextFormatter(): TextFormatter = TextFormatter(context)

	fun createAngleFormatter(): AngleFormatter = AngleFormatter(context,locale)

	fun createBearingFormatter(): BearingFormatter = BearingFormatter(context, locale)


	/**
	 * Resolves the unit system of this factory for the locale of this factory.
	 *
	 * @return the resolved unit system
	 */
	fun resolveUnitSystem(): UnitSystem {
		// Only this method resolves against the locale; the formatters receive unitSystem as
		// stored.
		return unitSystem.resolve(locale)
	}

	/**
	 * Creates a new [DistanceFormatter] instance initialised in the unit system of this factory.
	 * @return the distance formatter
	 */
	fun createDistanceFormatter(): DistanceFormatter = DistanceFormatter(context, locale, unitSystem)


	fun createPercentFormatter(): PercentFormatter = PercentFormatter(context, locale)

	fun createSpeedFormatter(): ValueFormatter = ValueFormatter(context, locale, unitSystem)


	/**
	 * This is the only formatter built with secondaryUnitSystem.
	 */
	fun createTemperatureFormatter(): TemperatureFormatter = TemperatureFormatter(context, locale, secondaryUnitSystem)

	fun createTimeFormatter(): FormattedValueFactory = FormattedValueFactory(context, locale)

	companion object {

		/**
		 * Creates a default formatter factory for the current default locale with the unit
		 * systems stored in the preferences.
		 *
		 * @return the default factory
		 */
		@JvmStatic
		fun fromContext(context:Context): FormatterFactory = create(context)

		// Without @JvmOverloads, Java callers must pass all four arguments.
		@JvmStatic
		fun create(
			context: Context,
			locale: Locale = Locale.getDefault(),
			primary: UnitSystem? = null,
			secondary: UnitSystem? = null
		): FormatterFactory = FormatterFactory(
			context,
			locale,
			resolvePrimaryUnits(context,primary),
			resolveSecondaryUnits(context, secondary))

		// An explicit argument wins. The preference is read only when the argument is null.
		private fun resolvePrimaryUnits(context: Context, unitSystem: UnitSystem?) = unitSystem
			?: readPreference(context,R.string.preference_key_app_general_distance_unit_system)

		private fun resolveSecondaryUnits(context: Context, unitSystem: UnitSystem?) = unitSystem
			?: readPreference(context, R.string.preference_key_app_general_temperature_unit_system)

		private fun readPreference(context: Context, resId: Int): UnitSystem {
			val key = context.getString(resId)
			// SharedPreferences.getString throws ClassCastException if the key holds a non-string
			// value.
			val value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
			// A missing preference gives DEFAULT. A stored string that isn't a UnitSystem constant
			// name makes valueOf throw IllegalArgumentException.
			return if (value==null) UnitSystem.DEFAULT else UnitSystem.valueOf(value)
		}
	}
}

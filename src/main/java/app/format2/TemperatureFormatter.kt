/*
 * Formats a stored temperature, using Celsius when the resolved unit system is metric and
 * Fahrenheit for any other system. withTemperature resets the output format on each new value.
 */
package app.format2

import android.content.Context
import app.format.FormattedText
import de.geomobile.tourinfo.R
import units2.TemperatureUnit
import units2.UnitSystem
import units2.UnitValue
import java.util.Locale

class TemperatureFormatter(
    private val appContext: Context,
    locale: Locale,
    unitSystem: UnitSystem
) : QuantityFormatter(appContext, locale, unitSystem) {

    private var temperature: Double = 0.0

    override fun createQuantity(): UnitValue =
        if (unitSystem == UnitSystem.METRIC) TemperatureUnit.DEGREE_CELSIUS.convert(temperature)
        else TemperatureUnit.DEGREE_FAHRENHEIT.convert(temperature)

    fun withTemperature(temperature: Double): TemperatureFormatter {
        this.temperature = temperature
        reset()
        return this
    }

    /**
     * Inserts the VALUE_ONLY rendering into the temperature_format string resource.
     */
    fun formatLabel(): String =
        FormattedText.createFromResource(appContext, R.string.temperature_format)
            .setValue(formatValueOnly())
            .build()

    fun withIntValue(value: Int): TemperatureFormatter =
        withTemperature(value.toDouble())
}

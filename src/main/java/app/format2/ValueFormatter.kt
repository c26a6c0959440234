/*
 * Converts a stored value through the unit that a SpeedCategory variant gives for the resolved
 * unit system, then formats it. Every value setter resets the variant to STANDARD and the format
 * to its default.
 */
package app.format2

import android.content.Context
import app.units.ConverterFactory
import units2.SpeedCategory
import units2.UnitSystem
import units2.UnitValue
import java.util.Locale

class ValueFormatter(
    context: Context,
    locale: Locale,
    unitSystem: UnitSystem
) : QuantityFormatter(context, locale, unitSystem) {

    private var rawValue: Double = 0.0

    private var variant: SpeedCategory = SpeedCategory.STANDARD

    override fun reset() {
        super.reset()
        variant = SpeedCategory.STANDARD
    }

    override fun createQuantity(): UnitValue =
        variant.unitFor(unitSystem).convert(rawValue)

    fun withValue(value: Double): ValueFormatter {
        this.rawValue = value
        reset()
        return this
    }

    fun withIntValue(value: Int): ValueFormatter =
        withValue(value.toDouble())

    /**
     * Runs the input through msToKmh before storing it.
     */
    fun withDerivedValue(derivedValue: Double): ValueFormatter =
        withValue(ConverterFactory.speedConverter().msToKmh(derivedValue))
}

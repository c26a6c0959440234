/*
 * Formats percentages through the shared QuantityFormatter output paths, fixed to the metric unit
 * system. The stored number is wrapped as a PERCENT UnitValue without conversion, and withValue
 * resets the output format each time.
 */
package app.format2

import android.content.Context
import units2.UnitKind
import units2.UnitSystem
import units2.UnitValue
import java.util.Locale

class PercentFormatter(
    context: Context,
    locale: Locale
) : QuantityFormatter(context, locale, UnitSystem.METRIC) {
    private var percentValue: Double = 0.0

    fun withValue(value: Double): PercentFormatter {
        this.percentValue = value
        reset()
        return this
    }

    override fun createQuantity(): UnitValue =
        UnitValue(percentValue, UnitKind.PERCENT)

    fun withIntValue(value: Int): PercentFormatter =
        withValue(value.toDouble())
}

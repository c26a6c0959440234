/*
 * Formats distances and rainfall depths through a mutable fluent builder built on
 * QuantityFormatter. A chain starts with withValue or one of the with…Value converters. These
 * store the distance and reset the measure type, threshold and output format. Optional
 * withMeasureType, withFormat and withThreshold calls then adjust that state, and a format call
 * turns it into a UnitValue through createQuantity. The instance is reused, so a chain that skips
 * the value setter keeps the settings from the previous chain.
 */
package app.format2

import android.content.Context
import app.format.FormattedText
import app.format.OutputFormat
import app.format.ValueFormat
import app.units.ConverterFactory
import de.geomobile.tourinfo.R
import units2.DistanceCategory
import units2.UnitKind
import units2.UnitSystem
import units2.UnitValue
import java.util.Locale

class DistanceFormatter(
    private val appContext: Context,
    private val userLocale: Locale,
    unitSystem: UnitSystem
) : QuantityFormatter(appContext, userLocale, unitSystem) {

    private var measureType: DistanceCategory = DistanceCategory.SCALED_DISTANCE
    private var distance: Double = 0.0
    private var threshold: Double = 0.0

    /**
     * Resolves the unit system for the locale and picks the inch label for imperial or the
     * millimeter label otherwise. It builds that label with an empty value and trims surrounding
     * whitespace from the result.
     */
    fun trimmedUnitSymbol(): String {
        val system = unitSystem.resolve(userLocale)
        return FormattedText.createFromResource(
            appContext,
            if (system == UnitSystem.IMPERIAL) R.string.unit_inch else R.string.unit_millimeter
        ).setValue("").build().trim()
    }

    /**
     * The integer first goes through the millimeter converter. Imperial systems get two decimal
     * places and any other system a grouped integer, with only the value in the output.
     */
    fun formatRainfallDepth(value: Int): String {
        val system = unitSystem.resolve(userLocale)
        return withConvertedValue(value.toDouble())
            .withMeasureType(DistanceCategory.DEPTH_OF_RAINFALL)
            .withFormat(OutputFormat.VALUE_ONLY)
            .formatValue(if (system == UnitSystem.IMPERIAL) ValueFormat.ofTwoDecimals() else ValueFormat.ofGroupedInteger())
    }

    /**
     * Every value setter calls this, so the measure type, threshold and format are back at their
     * defaults before any other builder step runs.
     */
    override fun reset() {
        super.reset()
        measureType = DistanceCategory.SCALED_DISTANCE
        threshold = Double.NaN
    }

    /**
     * The stored distance is taken to the unit's base unit and combined with the category's
     * scale-down policy and the current threshold.
     */
    override fun createQuantity(): UnitValue {
        val unit = measureType.unitFor(unitSystem)
        return unit.createValue(
            measureType.scaleDownPolicy(),
            unit.toBaseUnit(distance),
            threshold
        )
    }

    fun formatScaledDistance(scaledValue: Double): String =
        withValue(scaledValue).withMeasureType(DistanceCategory.SCALED_DISTANCE).formatValue(ValueFormat.ofGroupedInteger())

    fun formatDistance(
        value: Double,
        format: OutputFormat = OutputFormat.STANDARD,
        threshold: Double = Double.NaN,
        rules: List<UnitKind.Rule> = emptyList()
    ): String =
        withValue(value).withFormat(format).withThreshold(threshold).formatWithRules(rules)

    fun formatLongDistance(value: Double): String =
        withValue(value).withMeasureType(DistanceCategory.LONG_DISTANCE).formatDefault()

    /**
     * This must come first in a chain, because the reset here wipes any measure type, format or
     * threshold set before it.
     */
    fun withValue(value: Double): DistanceFormatter {
        this.distance = value
        reset()
        return this
    }

    fun withConvertedValue(value: Double): DistanceFormatter =
        withValue(ConverterFactory.lengthConverter().millimetersToMeters(value))

    fun withFormat(format: OutputFormat): DistanceFormatter {
        this.format = format
        return this
    }

    fun withThreshold(threshold: Double): DistanceFormatter {
        this.threshold = threshold
        return this
    }

    fun withPrimaryValue(value: Double): DistanceFormatter =
        withValue(ConverterFactory.lengthConverter().cmToMeters(value))

    fun withSecondaryValue(value: Double): DistanceFormatter =
        withValue(ConverterFactory.lengthConverter().feetToMeters(value))

    fun formatValue(value: Double): String =
        formatDistance(value)

    fun formatValue(value: Double, threshold: Double): String =
        formatDistance(value, OutputFormat.STANDARD, threshold)

    fun formatValue(value: Int): String =
        formatDistance(value.toDouble())

    fun withTertiaryValue(value: Double): DistanceFormatter =
        withValue(ConverterFactory.lengthConverter().milesToMeters(value))

    fun withMeasureType(measureType: DistanceCategory): DistanceFormatter {
        this.measureType = measureType
        return this
    }

    fun withQuaternaryValue(value: Double): DistanceFormatter =
        withValue(ConverterFactory.lengthConverter().kmToMeters(value))
}

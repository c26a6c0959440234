/*
 * Base for the fluent quantity formatters. A subclass stores its raw input and builds a UnitValue
 * in createQuantity, and the format methods here pass that value to its unitLocale renderer with
 * the context, locale and output format. The unit system is resolved against the locale once, at
 * construction. Each format call and each read of value builds a new quantity, so the result
 * reflects the subclass state at that moment.
 */
package app.format2

import android.content.Context
import app.format.OutputFormat
import app.format.ValueFormat
import units2.UnitKind
import units2.UnitSystem
import units2.UnitValue
import java.util.Locale

abstract class QuantityFormatter(
    private val context: Context,
    private val locale: Locale,
    unitSystem: UnitSystem
) {
    val unitSystem: UnitSystem = unitSystem.resolve(locale)

    var format: OutputFormat = OutputFormat.STANDARD

    abstract fun createQuantity(): UnitValue

    open fun reset() {
        format = OutputFormat.STANDARD
    }

    fun formatDefault(): String =
        formatWithRules(emptyList())

    fun formatValueWithRules(valueFormat: ValueFormat, rules: List<UnitKind.Rule>): String =
        createQuantity().let { quantity ->
            quantity.unitLocale.renderValue(
                context,
                locale,
                format,
                valueFormat,
                quantity.value,
                rules
            )
        }

    fun formatValue(valueFormat: ValueFormat): String =
        formatValueWithRules(valueFormat, emptyList())

    fun formatWithRules(rules: List<UnitKind.Rule>): String =
        createQuantity().let { quantity ->
            quantity.unitLocale.renderWithRules(
                context,
                locale,
                format,
                quantity.value,
                rules
            )
        }

    fun formatValueOnly(): String =
        formatWithStyle(OutputFormat.VALUE_ONLY)

    fun formatUnitHyphen(): String =
        formatWithStyle(OutputFormat.NO_VALUE_HYPHEN_WITH_UNIT)

    fun formatUnitOnly(): String =
        formatWithStyle(OutputFormat.UNIT_ONLY)

    /**
     * Uses the given style in place of the format field and leaves that field unchanged.
     */
    fun formatWithStyle(style: OutputFormat): String =
        createQuantity().let { quantity ->
            quantity.unitLocale.renderWithStyle(context, locale, style, quantity.value)
        }

    val value: Double
        get() = createQuantity().value
}

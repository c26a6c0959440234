/*
 * Builds a display string step by step: a template is loaded from a string or plural resource, or
 * starts empty, and chained setters swap named placeholders such as {value}, {first} or {unit} for
 * caller text. Every setter mutates the single result field and returns the same instance, so
 * calls read as a chain that ends in build. Positional {0} is rewritten to whichever named
 * placeholder is filled first, and {1} to {second}.
 */
package app.format

import android.content.Context
import android.content.res.Resources

class FormattedText(context: Context, private var result: String = "") {
    private val resources: Resources = context.resources

    /**
     * Loads a plain string resource as the starting template.
     */
    private constructor(context: Context, resId: Int) : this(context) {
        result = getResourceText(resId)
    }

    /**
     * Loads the plural form chosen by quantity, with {value} already filled by the quantity's
     * decimal digits.
     */
    private constructor(context: Context, resId: Int, quantity: Int) : this(context) {
        result = getQuantityText(resId, quantity)
    }

    fun setValue(formattedValue: String): FormattedText {
        result = result.replacePlaceholder("{value}", formattedValue)
        return this
    }

    // "{0}" is treated as an alias of the given placeholder
    private fun String.replacePlaceholder(placeholder: String, actualValue: String): String {
        // The template "{0} km" with setValue("5") becomes "{value} km" and then "5 km"; after the
        // first substitution no {0} remains, so a later setter for another placeholder cannot
        // claim it.
        return this.replace("{0}", placeholder).replace(placeholder, actualValue)
    }

    fun append(value: String): FormattedText {
        result += value
        return this
    }

    fun appendSpace(): FormattedText {
        // No leading space is added to empty text, so appendParenthesized on an empty builder
        // yields just "(x)".
        if (result.isEmpty())
            return this
        return append(" ")
    }

    fun appendParenthesized(value: String): FormattedText {
        return appendSpace()
            .append("(")
            .append(value)
            .append(")")
    }

    /**
     * Plain substring replacement of every occurrence, without the {0} aliasing the setters use.
     */
    fun replace(originPlaceholder: String, actualPlaceholder: String): FormattedText {
        result = result.replace(originPlaceholder, actualPlaceholder)
        return this
    }

    fun setCompassDirection(formattedValue: String): FormattedText {
        result = result.replacePlaceholder("{compass_direction}", formattedValue)
        return this
    }

    fun setValueDays(formattedValue: String): FormattedText {
        result = result.replacePlaceholder("{value_days}", formattedValue)
        return this
    }

    fun setFirstFromResource(resId: Int): FormattedText {
        // The resource text is inserted verbatim, so any placeholders inside it stay available to
        // later setters.
        return setFirst(getResourceText(resId))
    }

    fun setFirstFromQuantity(resId: Int, quantity: Int): FormattedText {
        return setFirst(getQuantityText(resId, quantity))
    }

    fun setFirst(formattedValue: String): FormattedText {
        result = result.replacePlaceholder("{first}", formattedValue)
        return this
    }

    fun build(): String {
        return result
    }

    /**
     * The plural form is picked by quantity, and {value} in it is filled with value, which
     * defaults to the quantity; quantity 3 with "{value} days ago" gives "3 days ago".
     */
    private fun getQuantityText(resId: Int, quantity: Int, value: String = quantity.toString()): String {
        val result: String = resources.getQuantityString(resId, quantity)

        return result.replacePlaceholder("{value}", value)
    }

    private fun getResourceText(resId: Int): String {
        return resources.getString(resId)
    }

    fun setValueHours(formattedValue: String): FormattedText {
        result = result.replacePlaceholder("{value_hours}", formattedValue)
        return this
    }

    fun setValueMinutes(formattedValue: String): FormattedText {
        result = result.replacePlaceholder("{value_minutes}", formattedValue)
        return this
    }

    fun setSecondFromResource(resId: Int): FormattedText {
        return setSecondValue(getResourceText(resId))
    }

    fun setSecondFromQuantity(resId: Int, quantity: Int): FormattedText {
        return setSecondValue(getQuantityText(resId, quantity))
    }

    fun setSecondValue(formattedValue: String): FormattedText {
        // Mirrors replacePlaceholder for the second slot: {1} is first renamed to {second}, then
        // every {second} is replaced.
        result = result.replace("{1}", "{second}").replace("{second}", formattedValue)
        return this
    }

    fun setValueSeconds(formattedValue: String): FormattedText {
        result = result.replacePlaceholder("{value_seconds}", formattedValue)
        return this
    }

    fun setUnit(formattedValue: String): FormattedText {
        result = result.replacePlaceholder("{unit}", formattedValue)
        return this
    }

    fun setValueAndUnit(formattedValue: String): FormattedText {
        result = result.replacePlaceholder("{value_and_unit}", formattedValue)
        return this
    }

    fun setValueFromResource(resId: Int): FormattedText {
        return setValue(getResourceText(resId))
    }

    companion object Companion {
        /**
         * JvmStatic lets Java call these factories as static methods.
         */
        @JvmStatic
        fun create(context: Context) = FormattedText(context)

        @JvmStatic
        fun createFromResource(context: Context, resId: Int): FormattedText {
            return FormattedText(context, resId)
        }

        @JvmStatic
        fun createFromQuantity(context: Context, resId: Int, quantity: Int): FormattedText {
            return FormattedText(context, resId, quantity)
        }
    }
}

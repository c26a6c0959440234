package app.purchase

import java.util.regex.Pattern

/**
 * Represents an amount of time in years, months and days, parsed from ISO-8601 period format.
 */
class Period2 {
    /**
     * These fields are public, mutable and start at zero. parse and multiply overwrite them in
     * place.
     */
    var days = 0
    var months = 0
    var years = 0

    /**
     * Multiplies the years, months and days of this period by the specified scalar
     * and normalizes the result afterwards.
     *
     * @param multiplicand the scalar amount to multiply by
     *
     */
    fun multiply(multiplicand: Int) {
        // Example: 1y 7m ×2 gives 2y 14m, which normalizes to 3y 2m. Days are never folded into
        // months.
        years *= multiplicand
        months *= multiplicand
        days *= multiplicand
        normalize()
    }

    /**
     * Normalized this period with as many 12 months as possible
     *
     * The years property will be obtained from the number of months divisible by 12
     * and months will be the months remainder, for example:
     *
     * |        Before |         After |
     * |--------------:|--------------:|
     * | 1y 0m 1d      | 1y 0m 1d      |
     * | 0y 13m 1d     | 1y 1m 1d      |
     * | 0y 12m 1d     | 1y 0m 1d      |
     * | 0y 10m 1d     | 0y 10m 1d     |
     * | 0y 25m 1d     | 2y 1m 1d      |
     */
    fun normalize() {
        val totalMonths: Int = years * 12 + months
        // Kotlin division truncates toward zero, so -13 months gives -1y -1m. Days stay untouched.
        val splitYears: Int = totalMonths / 12
        val splitMonths: Int = totalMonths % 12 // no overflow
        if (splitYears != years || splitMonths != months) {
            years = splitYears
            months = splitMonths
        }
    }

    /**
     * Parses a text string such as `P3Y1M10D` into this period.
     * The string is based on the ISO-8601 period formats `PnYnMnD` and `PnW`.
     * The string starts with an optional sign, denoted by the ASCII
     * negative or positive symbol. If negative, the whole period is negated.
     * The ISO-8601 standard treats each individual unit in the period as having an optional sign,
     * however, this class treats the sign as applying to the whole period.
     * The characters 'P','Y', 'M', 'W' and 'D' are accepted as uppercase or lowercase.
     * The result is a period composed only of years, months and days.
     * @param iso8601string the text to parse such as `P6Y3M1D`, null not allowed
     * @exception RuntimeException if the text cannot be parsed to a period
     */
    fun parse(iso8601string: String) {
        // Every unit group is optional, so a bare "P" matches the pattern and has to be rejected
        // further down.
        val pattern =
            Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?",
                Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(iso8601string)
        // matches() requires the whole string to fit, so trailing text fails.
        if (matcher.matches()) {
            // Group 1 can match empty, so the sign only counts when exactly one character was
            // captured.
            val negate: Int = if (matchesSign(iso8601string, matcher.start(1), matcher.end(1), '-')) -1 else 1
            val yearStart = matcher.start(2)
            val yearEnd = matcher.end(2)
            val monthStart = matcher.start(3)
            val monthEnd = matcher.end(3)
            val weekStart = matcher.start(4)
            val weekEnd = matcher.end(4)
            val dayStart = matcher.start(5)
            val dayEnd = matcher.end(5)
            // Groups that did not take part report -1. Requiring one of them rejects "P" and "-P".
            if (yearStart >= 0 || monthStart >= 0 || weekStart >= 0 || dayStart >= 0) {
                try {
                    val y1 = parseAmount(iso8601string,
                        yearStart,
                        yearEnd,
                        negate)
                    val m1 = parseAmount(iso8601string,
                        monthStart,
                        monthEnd,
                        negate)
                    val w1 = parseAmount(iso8601string,
                        weekStart,
                        weekEnd,
                        negate)
                    val d1 = parseAmount(iso8601string,
                        dayStart,
                        dayEnd,
                        negate)
                    // Weeks are added as 7 days each: P2W3D gives 17 days. Overflow throws
                    // ArithmeticException, which is itself a RuntimeException.
                    val unitDays: Int = Math.multiplyExact(w1, 7)
                    val totalDays: Int = Math.addExact(d1, unitDays)
                    // Fields are assigned only after every amount has parsed, so a failed parse
                    // leaves the period unchanged.
                    years = y1
                    months = m1
                    days = totalDays
                    return
                } catch (ex: NumberFormatException) {
                    throw RuntimeException("Text cannot be parsed to a Period: $iso8601string")
                }
            }
        }
        throw RuntimeException("Text cannot be parsed to a Period: $iso8601string")
    }

    fun parseAmount(iso8601String: CharSequence,
                    start: Int,
                    end: Int,
                    negate: Int): Int {
        // An absent unit counts as zero.
        if (start < 0 || end < 0) {
            return 0
        }
        val str = iso8601String.subSequence(start, end).toString()
        val radix = 10
        // toInt accepts a leading sign, so a unit sign and the whole-period sign multiply: "-P-3D"
        // gives 3 days.
        val amount: Int = str.toInt(radix)
        try {
            // Negating Int.MIN_VALUE overflows, so multiplyExact throws here.
            return Math.multiplyExact(amount, negate)
        } catch (ex: ArithmeticException) {
            throw RuntimeException("Text cannot be parsed to a Period: $iso8601String $ex")
        }
    }

    fun matchesSign(iso8601string: CharSequence, start: Int, end: Int, sign: Char): Boolean {
        return start >= 0 && end == start + 1 && iso8601string[start] == sign
    }
}

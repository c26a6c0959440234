/*
 * Wraps an epoch-millisecond instant with a Context and renders it as platform date-time text, as
 * fixed-pattern GMT strings or as a relative phrase such as minutes or days ago. Instances come
 * from create or from parse, which reads date-time or date-only strings and falls back to 0 when
 * the input is blank or unreadable. Relative text goes through FormattedText plural resources, and
 * absolute forms go through DateUtils or SimpleDateFormat.
 */
package app.format

import android.content.Context
import android.text.format.DateUtils
import app.units.ConverterFactory
import de.geomobile.tourinfo.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.TimeZone

class TimeFormatter private constructor(private val context: Context, val millis: Long) {

    fun formatDefault(): String = formatWithZone()

    fun formatWithFlags(extraFlags: Int): String = formatWithZone(extraFlags)

    /**
     * Without a zone id the platform formats in the device's default zone; with one,
     * formatDateRange is given a range whose start and end are the same instant, which renders
     * that single instant in the named zone.
     */
    fun formatWithZone(
        extraFlags: Int = DateUtils.FORMAT_NUMERIC_DATE
            .or(DateUtils.FORMAT_SHOW_DATE),
        timeZone: String? = null
    ): String {
        if (timeZone == null)
            return DateUtils.formatDateTime(context, millis, extraFlags)

        val stringBuilder = StringBuilder(50)
        // Output is written into stringBuilder through this Formatter, and toString of the
        // returned Formatter gives the text.
        val formatter = Formatter(stringBuilder, java.util.Locale.getDefault())

        return DateUtils.formatDateRange(context, formatter, millis, millis, extraFlags, timeZone).toString()
    }

    fun formatDate(): String {
        // The English locale and GMT keep the output independent of device settings, so the same
        // millis always give the same string.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        return simpleDateFormat.format(Date(millis))
    }

    fun formatRelative(): String {
        val currentMillis = Calendar.getInstance().timeInMillis
        // Elapsed minutes from now back to millis; an instant in the future gives a negative
        // count, every branch check below fails, and the result is the just_now text.
        val minutes = ConverterFactory.timeConverter().millisToMinutes(currentMillis - millis).toInt()

        // Each count is derived from the total minutes: 1500 minutes gives days 1, hours 25 % 24 =
        // 1 and minutesCount 0, so the days branch wins.
        val days = (minutes / (24f * 60f)).toInt()
        val hours = (minutes / 60f).toInt() % 24
        val minutesCount = minutes % 60

        return when {
            // Branches run from the largest unit down, so only the biggest non-zero unit is
            // reported; beyond seven days an absolute date with year and time is shown instead.
            days > 7 ->
                formatWithFlags(
                    DateUtils.FORMAT_NUMERIC_DATE
                        .or(DateUtils.FORMAT_SHOW_DATE)
                        .or(DateUtils.FORMAT_SHOW_YEAR)
                        .or(DateUtils.FORMAT_SHOW_TIME)
                )

            days > 0 ->
                FormattedText.createFromQuantity(context, R.plurals.days_ago_quantity, days)
                    .build()

            hours > 0 ->
                FormattedText.createFromQuantity(context, R.plurals.hours_ago_quantity, hours)
                    .build()

            minutesCount > 0 ->
                FormattedText.createFromQuantity(context, R.plurals.minutes_ago_quantity, minutesCount)
                    .build()

            else ->
                FormattedText.createFromResource(context, R.string.just_now)
                    .build()
        }
    }

    fun formatIso8601(): String {
        // The literal Z matches the output only because the zone is set to GMT on the next line.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ENGLISH)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        return simpleDateFormat.format(Date(millis))
    }

    companion object Companion {
        fun create(context: Context, millis: Long): TimeFormatter {
            return TimeFormatter(context, millis)
        }

        fun getAbbreviatedMonth(month: Int): String {
            val calendar = Calendar.getInstance().clone() as Calendar
            // month is a Calendar.MONTH value, so 0 is January.
            // Day 1 first, so a month shorter than today's date doesn't roll over into the next.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.MONTH, month)

            // LLL is the stand-alone abbreviated month name, localized through the default locale.
            val pattern = "LLL"
            val simpleDateFormat = SimpleDateFormat(pattern, java.util.Locale.getDefault())

            return simpleDateFormat.format(calendar.time)
        }

        /**
         * Tries the date-time pattern, then a date-only pattern, both in zone or in GMT when zone
         * is null; null, blank or unparsable input leaves parsed at 0, the epoch instant.
         */
        fun parse(context: Context, isoStr: String?, zone: String?): TimeFormatter {
            var parsed: Long = 0
            // Trimming with it <= ' ' also strips control characters, so input made only of
            // whitespace skips parsing.
            if (isoStr != null && isoStr.trim { it <= ' ' }.isNotEmpty()) {
                try {
                    try {
                        // SimpleDateFormat.parse stops once the pattern is matched, so trailing
                        // text after the seconds is ignored.
                        parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ENGLISH)
                            .apply { timeZone = zone?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getTimeZone("GMT") }
                            .parse(isoStr)?.time ?: 0
                    } catch (e: ParseException) {
                        // Fall back to a date without time
                        try {
                            // Input without a time part fails the first pattern and is retried
                            // here as a bare date at midnight in the chosen zone.
                            parsed = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH)
                                .apply { timeZone = zone?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getTimeZone("GMT") }
                                .parse(isoStr)?.time ?: 0
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: NumberFormatException) {
                    // A NumberFormatException from the first attempt leads to the same date-only
                    // retry.
                    try {
                        parsed = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH)
                            .apply { timeZone = zone?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getTimeZone("GMT") }
                            .parse(isoStr)?.time ?: 0
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }
            return create(context, parsed)
        }
    }
}

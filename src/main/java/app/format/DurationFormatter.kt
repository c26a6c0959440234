/*
 * Turns one duration, held in milliseconds, into several localized texts: a clock string,
 * plural-aware compact and verbose phrases, a value with a unit, and rounded hour-and-minute
 * phrases. The factories convert minutes, hours or raw milliseconds into the one stored duration.
 * Most formatters first reduce that duration to whole minutes, clamp negative totals to zero, and
 * then split it into days, hours and minutes. They build their output from string or plural
 * resources through FormattedText. The instance never changes, so its methods can be called in any
 * order.
 */
package app.format

import android.content.Context
import app.units.ConverterFactory
import de.geomobile.tourinfo.R
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Formats a duration given in milliseconds as localized strings
 */
class DurationFormatter private constructor(
    private val context: Context,
    private val locale: Locale,
    private val duration: Long
) {

    /**
     * Every factory ends with a duration in milliseconds. Of the three that take a Double,
     * createFromValueAlt reads hours and the other two read minutes.
     */
    companion object {
        fun create(
            context: Context,
            locale: Locale,
            durationInMinutes: Double
        ): DurationFormatter {
            val millis = ConverterFactory.timeConverter().minutesToMillis(durationInMinutes)
            return DurationFormatter(context, locale, millis)
        }

        fun createFromValueAlt(
            context: Context,
            locale: Locale,
            durationInMinutes: Double
        ): DurationFormatter {
            val millis = ConverterFactory.timeConverter().hoursToMillis(durationInMinutes)
            return DurationFormatter(context, locale, millis)
        }

        fun createFromMillis(
            context: Context,
            locale: Locale,
            millis: Long
        ): DurationFormatter {
            return DurationFormatter(context, locale, millis)
        }

        fun createFromScaledValue(
            context: Context,
            locale: Locale,
            scaledValue: Double
        ): DurationFormatter {
            // Converts the value exactly as create does, treating it as minutes.
            val humanValue = ConverterFactory.timeConverter().minutesToMillis(scaledValue)
            return DurationFormatter(context, locale, humanValue)
        }
    }

    /**
     * Example: 3,725,000 ms is 62 whole minutes and 5 leftover seconds, which gives 01:02:05.
     */
    fun formatClock(): String {
        // round to 0 if negative durations should occur
        var duration = ConverterFactory.timeConverter().millisToMinutes(duration).toInt()
        if (duration < 0) {
            duration = 0
        }
        // Hours are not wrapped at 24, so 1,500 minutes print as 25:00:00.
        val hours = (duration / 60f).toInt()
        val minutes = duration % 60
        val seconds = ConverterFactory.timeConverter().millisToWholeSeconds(this.duration) % 60
        return "${hours.padTwoDigits()}:${minutes.padTwoDigits()}:${seconds.padTwoDigits()}"
    }

    /**
     * Picks a template by which parts are non-zero, renames its {0}, {1} and {2} indices to named
     * placeholders, and then fills in all four values. Example: 1,500 minutes gives 1 day, 25
     * total hours, 1 hour of the day and 0 minutes. With displayDays the days-and-hours template
     * shows 1 and 1; without it, the hour plural shows 25.
     */
    fun formatDurationText(withSeconds: Boolean, displayDays: Boolean = true): String {
        // round to 0 if negative durations should occur
        var duration = ConverterFactory.timeConverter().millisToMinutes(duration).toInt()
        if (duration < 0) {
            duration = 0
        }
        val days = (duration / (60f * 24f)).toInt()
        // hours starts as the total across all days; the branches below narrow it to hoursOfDay
        // wherever days are shown.
        var hours = (duration / 60f).toInt()
        val hoursOfDay = hours % 24
        val minutes = duration % 60
        val seconds = ConverterFactory.timeConverter().millisToWholeSeconds(this.duration) % 60
        val text: FormattedText
        if (days == 0) {
            if (hoursOfDay == 0) {
                if (minutes == 0) {
                    if (withSeconds) {
                        text = FormattedText.createFromResource(context, R.string.duration_seconds)
                            .replace("{0}", "{value_seconds}")
                    } else {
                        text = FormattedText.createFromResource(context, R.string.duration_minutes)
                            .replace("{0}", "{value_minutes}")
                    }
                } else {
                    if (withSeconds) {
                        text =
                            FormattedText.createFromResource(context, R.string.duration_minutes_seconds)
                                .replace("{0}", "{value_minutes}")
                                .replace("{1}", "{value_seconds}")
                    } else {
                        text =
                            FormattedText.createFromResource(context, R.string.duration_minutes)
                                .replace("{0}", "{value_minutes}")
                                .replace("{1}", "{value_seconds}")
                    }
                }
            } else {
                // Whole hours with no seconds use the hour plural, so 120 minutes become the
                // plural for 2. An hour that has minutes, or any hour when withSeconds is set,
                // uses the hours-and-minutes template, which does not include seconds.
                if (minutes == 0 && !withSeconds) {
                    text =
                        FormattedText.createFromQuantity(context, R.plurals.hour_quantity, hoursOfDay)
                            .replace("{0}", "{value_hours}")
                } else {
                    text = FormattedText.createFromResource(context, R.string.duration_hours_minutes)
                        .replace("{0}", "{value_hours}")
                        .replace("{1}", "{value_minutes}")
                }
            }
            hours = hoursOfDay
        } else {
            // From here on days is at least 1. Seconds are never shown in this branch, whatever
            // withSeconds says.
            if (hoursOfDay == 0) {
                if (minutes == 0) {
                    if (!displayDays) {
                        text =
                            FormattedText.createFromQuantity(context, R.plurals.hour_quantity, hours)
                                .replace("{0}", "{value_hours}")
                    } else {
                        text = FormattedText.createFromQuantity(context, R.plurals.day_quantity, days)
                            .replace("{0}", "{value_days}")
                        hours = hoursOfDay
                    }
                } else {
                    if (!displayDays) {
                        text = FormattedText.createFromResource(context, R.string.duration_hours_minutes)
                            .replace("{0}", "{value_hours}")
                            .replace("{1}", "{value_minutes}")
                    } else {
                        text = FormattedText.createFromResource(context, R.string.duration_days_minutes)
                            .replace("{0}", "{value_days}")
                            .replace("{1}", "{value_minutes}")
                        hours = hoursOfDay
                    }
                }
            } else {
                if (minutes == 0) {
                    if (!displayDays) {
                        text =
                            FormattedText.createFromQuantity(context, R.plurals.hour_quantity, hours)
                                .replace("{0}", "{value_hours}")
                    } else {
                        text =
                            FormattedText.createFromResource(context, R.string.duration_days_hours)
                                .replace("{0}", "{value_days}")
                                .replace("{1}", "{value_hours}")
                        hours = hoursOfDay
                    }
                } else {
                    if (!displayDays) {
                        text = FormattedText.createFromResource(context, R.string.duration_hours_minutes)
                            .replace("{0}", "{value_hours}")
                            .replace("{1}", "{value_minutes}")
                    } else {
                        text = FormattedText.createFromResource(context, R.string.duration_days_hours_minutes)
                            .replace("{0}", "{value_days}")
                            .replace("{1}", "{value_hours}")
                            .replace("{2}", "{value_minutes}")
                        hours = hoursOfDay
                    }
                }
            }
        }
        // hours of the day, or the total hours when days are not displayed
        text.setValueDays(days.toString())
        text.setValueHours(hours.toString())
        text.setValueMinutes(minutes.toString())
        text.setValueSeconds(seconds.toString())
        // Every value is set no matter which template was chosen.
        return text.build()
    }

    /**
     * Joins separate plural phrases with single spaces, largest unit first, and leaves out zero
     * parts. Example: 90 minutes give the hour phrase for 1, a space, and the minute phrase for
     * 30.
     */
    fun formatVerbose(withSeconds: Boolean): String {
        // round to 0 if negative durations should occur
        var duration = ConverterFactory.timeConverter().millisToMinutes(duration).toInt()
        if (duration < 0) {
            duration = 0
        }
        val days = (duration / (60f * 24f)).toInt()
        val hours = (duration / 60f).toInt() % 24
        val minutes = duration % 60
        val seconds = ConverterFactory.timeConverter().millisToWholeSeconds(this.duration) % 60
        val text: String
        if (days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    // A duration under one minute shows its seconds, or the minute plural for 0
                    // when withSeconds is false.
                    text = if (withSeconds) {
                        FormattedText.createFromQuantity(context, R.plurals.second_quantity, seconds).build()
                    } else {
                        FormattedText.createFromQuantity(context, R.plurals.minute_quantity, minutes).build()
                    }
                } else {
                    // Seconds are added only below one hour and only when they are not zero.
                    if (withSeconds && seconds != 0) {
                        text = FormattedText.createFromQuantity(context, R.plurals.minute_quantity, minutes)
                            .build() + " " + FormattedText.createFromQuantity(
                            context,
                            R.plurals.second_quantity,
                            seconds
                        ).build()
                    } else {
                        text = FormattedText.createFromQuantity(context, R.plurals.minute_quantity, minutes)
                            .build()
                    }
                }
            } else {
                // Once there are hours or days, seconds are dropped.
                if (minutes == 0) {
                    text = FormattedText.createFromQuantity(context, R.plurals.hour_quantity, hours).build()
                } else {
                    text = FormattedText.createFromQuantity(context, R.plurals.hour_quantity, hours)
                        .build() + " " + FormattedText.createFromQuantity(
                        context,
                        R.plurals.minute_quantity,
                        minutes
                    ).build()
                }
            }
        } else {
            if (hours == 0) {
                if (minutes == 0) {
                    text = FormattedText.createFromQuantity(context, R.plurals.day_quantity, days).build()
                } else {
                    text = FormattedText.createFromQuantity(context, R.plurals.day_quantity, days)
                        .build() + " " + FormattedText.createFromQuantity(
                        context,
                        R.plurals.minute_quantity,
                        minutes
                    ).build()
                }
            } else {
                if (minutes == 0) {
                    text = FormattedText.createFromQuantity(context, R.plurals.day_quantity, days)
                        .build() + " " + FormattedText.createFromQuantity(
                        context,
                        R.plurals.hour_quantity,
                        hours
                    ).build()
                } else {
                    text = FormattedText.createFromQuantity(context, R.plurals.day_quantity, days)
                        .build() + " " + FormattedText.createFromQuantity(
                        context,
                        R.plurals.hour_quantity,
                        hours
                    ).build() + " " + FormattedText.createFromQuantity(
                        context,
                        R.plurals.minute_quantity,
                        minutes
                    ).build()
                }
            }
        }
        return text
    }

    fun formatValue(format: ValueFormat): String {
        // Passes fractional hours to the caller's ValueFormat, so 90 minutes reach it as 1.5 in
        // the stored locale.
        val value = ConverterFactory.timeConverter().millisToHours(duration)
        return FormattedText.createFromResource(context, R.string.duration_value)
            .setValue(format.format(locale, value))
            .build()
    }

    /**
     * Works on the raw milliseconds without clamping. It takes the zeroState resource when there
     * are no whole hours or minutes. Otherwise it rounds to the nearest minute and puts an hour
     * and/or minute plural phrase into the hasValue resource.
     */
    fun formatHoursMinutes(zeroState: Int, hasValue: Int): String {
        var hours = TimeUnit.MILLISECONDS.toHours(duration)
        var minutes =
            TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hours)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(
            duration
        ) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes)
        val text: FormattedText
        // The zero check comes before rounding, so 45 seconds still give the zeroState text.
        if (hours == 0L && minutes == 0L) {
            text = FormattedText.createFromResource(context, zeroState)
        } else {
            text = FormattedText.createFromResource(context, hasValue)
            // round to the nearest minute
            if (seconds > 30) {
                minutes += 1
                if (minutes == 60L) {
                    hours += 1
                    minutes = 0
                }
            }
            val unitText: FormattedText
            if (hours > 0) {
                if (minutes > 0) {
                    unitText = FormattedText.createFromResource(context, R.string.hours_and_minutes)
                        .setFirstFromQuantity(R.plurals.hour_quantity, hours.toInt())
                        .setSecondFromQuantity(R.plurals.minute_quantity, minutes.toInt())
                } else {
                    unitText =
                        FormattedText.createFromQuantity(context, R.plurals.hour_quantity, hours.toInt())
                }
            } else {
                unitText = FormattedText.createFromQuantity(context, R.plurals.minute_quantity, minutes.toInt())
            }
            text.setValueAndUnit(unitText.build())
        }
        // Excessively long hour values are capped.
        val hoursValue = hours.toInt()
        // A negative duration gives negative hours, so it also returns the unknown text, as does
        // anything over 1,000 hours.
        if (hoursValue < 0 || hoursValue > 1000) {
            return context.getString(R.string.unknown)
        }
        return text.build()
    }

    fun formatCompact(): String {
        // Days are shown and seconds are left out.
        return this.formatDurationText(false)
    }

    fun formatTimeShort(): String {
        // formatTimeShort and formatTimeLong differ only in the pair of template resources they
        // hand to formatHoursMinutes.
        return this.formatHoursMinutes(R.string.time_short_empty, R.string.time_short_format)
    }

    fun formatTimeLong(): String {
        return this.formatHoursMinutes(R.string.time_long_empty, R.string.time_long_format)
    }

    /**
     * The value part of a duration row: hours and minutes as "h:mm", e.g. 95 minutes give "1:35".
     */
    fun valueText(): String {
        val minutes = ConverterFactory.timeConverter().millisToMinutes(duration).toInt().coerceAtLeast(0)
        return "${minutes / 60}:${(minutes % 60).padTwoDigits()}"
    }

    /**
     * The unit of [valueText]: the hour symbol, or with [long] the hour word in the plural that fits.
     */
    fun unitText(long: Boolean): String {
        val hours = ConverterFactory.timeConverter().millisToHours(duration).toInt().coerceAtLeast(0)
        // The plural form is picked from whole hours, so 90 minutes count as 1.
        val template = if (long) context.resources.getQuantityString(R.plurals.hour_quantity, hours)
        else context.getString(R.string.duration_value)
        // Removing the placeholders leaves only the unit wording from the template.
        return template.replace("{value}", "").replace("{0}", "").trim()
    }

    /**
     * Values up to 9 get a leading zero and larger ones are unchanged, so 5 becomes 05 and 12
     * stays 12.
     */
    private fun Int.padTwoDigits(): String = if (this <= 9) "0" + toString() else toString()
}

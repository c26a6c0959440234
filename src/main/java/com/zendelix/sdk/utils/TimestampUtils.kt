package com.zendelix.sdk.utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object TimestampUtils {

    /**
     * Creates an ISO-8601 formatter in UTC, optionally including millis.
     */
    private fun createIso8601Formatter(withMillis: Boolean): DateFormat {
        val dateFormatString = if (withMillis) {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        } else {
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        }

        // Locale.ENGLISH keeps the digits ASCII on any device. 'Z' is only a literal, so the zone
        // must be set to UTC explicitly.
        return SimpleDateFormat(dateFormatString, Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    @JvmStatic
    @JvmOverloads
    fun iso8601Timestamp(includeMillis: Boolean = false): String =
        createIso8601Formatter(includeMillis).format(Date())

    @JvmStatic
    @JvmOverloads
    fun iso8601Timestamp(millis: Long, includeMillis: Boolean = false): String =
        createIso8601Formatter(includeMillis).format(Date(millis))

    @JvmStatic
    fun millisFromIso8601Timestamp(timestamp: String?): Long {
        // Null input, or text that matches neither pattern, yields 0, which cannot be told apart
        // from the epoch.
        if (timestamp == null) {
            return 0L
        }

        // Try the format without millis first
        return try {
            // A timestamp with millis hits '.' where the literal 'Z' is expected, throws, and
            // falls through to the second attempt.
            val dateWithMillis = createIso8601Formatter(false).parse(timestamp)
            dateWithMillis?.time ?: 0L
        } catch (e: ParseException) {
            e.printStackTrace()

            try {
                // Parsing the timestamp without millis has failed so try again with millis
                val dateWithoutMillis = createIso8601Formatter(true).parse(timestamp)
                dateWithoutMillis?.time ?: 0L
            } catch (e: ParseException) {
                e.printStackTrace()

                // Parsing the timestamp always fails - there is most likely an issue with the format
                0L
            }
        }
    }
}

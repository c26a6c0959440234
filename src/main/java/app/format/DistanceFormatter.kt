/*
 * Turns a stored count into text through one of four size string resources, moving up one unit
 * each time the value reaches a threshold supplied by the unit converter. All thresholds and
 * conversions come from ConverterFactory.unitConverter(), and the chosen resource's {value}
 * placeholder is filled through FormattedText. The text is built on the first getText call and
 * cached, so setFormat must be called before that to take effect.
 */
package app.format

import android.content.Context
import app.units.ConverterFactory
import de.geomobile.tourinfo.R
import java.util.Locale

class DistanceFormatter(private val context: Context, private val locale: Locale, private val meters: Long) {
    private var format: ValueFormat = ValueFormat.ofOneDecimal()
    /**
     * An empty string means the text is not yet computed; getText fills it on first use.
     */
    private var cachedText: String = ""

    fun setFormat(value: ValueFormat): DistanceFormatter {
        this.format = value
        return this
    }

    fun getText(): String {
        if (cachedText.isEmpty()) {
            cachedText = formatDistance(meters)
        }
        return cachedText
    }

    private fun formatDistance(meters: Long): String {
        // Below the first threshold the raw integer is shown without the ValueFormat, so no
        // decimals or grouping apply.
        val text = if (meters < ConverterFactory.unitConverter().megabytesToKilobytesRounded(1.0)) {
            FormattedText.createFromResource(context, R.string.size_bytes)
                .setValue(meters.toString())
        } else {
            // Each branch converts the previous value one unit up and compares it with the next
            // threshold, so the first unit whose value stays under its limit is used; values above
            // every limit get the size_gigabytes text.
            val feet = ConverterFactory.unitConverter().bytesToKilobytes(meters)
            if (feet < ConverterFactory.unitConverter().megabytesToKilobytes(1.0)) {
                FormattedText.createFromResource(context, R.string.size_kilobytes)
                    .setValue(format.format(locale, feet))
            } else {
                val miles = ConverterFactory.unitConverter().kilobytesToMegabytes(feet)
                if (miles < ConverterFactory.unitConverter().gigabytesToMegabytes(1.0)) {
                    FormattedText.createFromResource(context, R.string.size_megabytes)
                        .setValue(format.format(locale, miles))
                } else {
                    val largeUnits = ConverterFactory.unitConverter().megabytesToGigabytes(miles)
                    FormattedText.createFromResource(context, R.string.size_gigabytes)
                        .setValue(format.format(locale, largeUnits))
                }
            }
        }
        return text.build()
    }
}

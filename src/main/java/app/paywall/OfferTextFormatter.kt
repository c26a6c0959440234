/*
 * Turns billing product data into paywall text. Two helpers render a period value as localized
 * years, months and days, and buildOfferText combines them with the product name, prices and
 * string templates into one Spannable. buildOfferText uses formatPeriodLong for per-period prices
 * and formatPeriodCompact for whole reduced and trial durations. Nothing is kept between calls,
 * and every string comes from the given Context's resources.
 */
package app.paywall

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import app.purchase.BillingService.SkuData
import app.purchase.Period2
import de.geomobile.tourinfo.R

object OfferTextFormatter {

    /**
     * Parses value with Period2 and appends one part for each of years, months and days that is
     * above zero, largest unit first. A count of exactly 1 uses the bare unit string, and any
     * other count uses the plural with {value} replaced by the number. For 1 year and 6 months the
     * result is the year string, a space, then the six-month plural text. A period with all three
     * fields at zero gives an empty string.
     */
    fun formatPeriodLong(value: String, context: Context): String {

        val period = Period2()
        period.parse(value)

        val str = StringBuilder()

        if (period.years > 0) {

            val yes = context.resources.getQuantityString(
                R.plurals.year_quantity, period.years
            ).replace("{value}", period.years.toString())

            str.append(
                " " + if (period.years == 1) context.resources.getString(R.string.year) else yes
            )
        }
        if (period.months > 0) {
            val mes = context.resources.getQuantityString(
                R.plurals.month_quantity, period.months
            ).replace("{value}", period.months.toString())

            str.append(
                " " + if (period.months == 1) context.resources.getString(R.string.month) else mes
            )
        }
        if (period.days > 0) {
            val days = context.resources.getQuantityString(
                R.plurals.day_quantity, period.days
            ).replace("{value}", period.days.toString())

            str.append(
                " " + if (period.days == 1) context.resources.getString(R.string.day) else days
            )
        }
        // trim drops the space put before the first part.
        return str.toString().trim()
    }

    /**
     * Works like formatPeriodLong but always uses the plural form, even for a count of 1. It first
     * applies multiply(cycles) when cycles is above 1, so the text covers the whole run of cycles.
     * A cycles value of 0 or 1 leaves the parsed period as it is.
     */
    fun formatPeriodCompact(value: String, cycles: Int, context: Context): String {

        val period = Period2()
        period.parse(value)
        if (cycles > 1)
            period.multiply(cycles)

        val str = StringBuilder()

        if (period.years > 0) {

            val yes = context.resources.getQuantityString(
                R.plurals.year_quantity, period.years
            ).replace("{value}", period.years.toString())

            str.append(
                " " + yes
            )
        }
        if (period.months > 0) {
            val mes = context.resources.getQuantityString(
                R.plurals.month_quantity, period.months
            ).replace("{value}", period.months.toString())

            str.append(
                " " + mes
            )
        }
        if (period.days > 0) {
            val days = context.resources.getQuantityString(
                R.plurals.day_quantity, period.days
            ).replace("{value}", period.days.toString())

            str.append(
                " " + days
            )
        }
        return str.toString().trim()
    }

    /**
     * When skuData has both a final price and a final period, the result is the title followed by
     * the offer lines. Otherwise it is the title, a newline and buttonTextFromApi, with no
     * styling.
     */
    fun buildOfferText(
        productName: String, buttonTextFromApi: String, skuData: SkuData?, screenWidth: Float, context: Context
    ): Spannable {

        val title = StringBuilder()
        val offerText = StringBuilder()

        title.append(productName)
        if (skuData != null &&
            skuData.finalPrice != null && skuData.finalPeriod != null
        ) {

            val paywallOfferMessage = context.getString(R.string.paywall_offer_message)
            val paywallProPlus = context.getString(R.string.paywall_proplus_trial_message)

            // Without a complete reduced offer, only the final price is shown. It goes on a new
            // line when there is no free trial. When there is a trial, it goes after a space on
            // the title line, because the trial message takes the next line: the output is the
            // product name, a space, price/period, a newline, then the trial message.
            if (skuData.reducedPeriod == null || skuData.reducedPrice == null) {
                if (skuData.freeTrialPeriod == null) {
                    offerText.append("\n")
                } else {
                    offerText.append(" ")
                }
                offerText.append(
                    "${skuData.finalPrice}/" +
                            formatPeriodLong(skuData.finalPeriod, context)
                )
            } else {
                //reduced duration and price
                offerText.append("\n")
                //with more than one cycle the reduced price is shown per period
                offerText.append(
                    paywallOfferMessage.replace(
                        "{reducedprice}",
                        if (skuData.reducedCycleCount > 1)
                            "${skuData.reducedPrice}/${
                                formatPeriodLong(
                                    skuData.reducedPeriod, context
                                )
                            }"
                        else
                            "${skuData.reducedPrice}"
                    ).replace(
                        "{reducedduration}", formatPeriodCompact(
                            skuData.reducedPeriod, skuData.reducedCycleCount, context
                        )
                    ).replace(
                        "{finalprice}", skuData.finalPrice
                    ).replace(
                        "{finalperiod}", formatPeriodLong(skuData.finalPeriod, context)
                    )
                )
            }

            // The trial period is formatted with a cycle count of 1, so it is never scaled. Both
            // branches above have already put text into offerText, so a newline always separates
            // the trial message.
            if (skuData.freeTrialPeriod != null) {
                if (offerText.isNotEmpty()) offerText.append("\n")
                offerText.append(paywallProPlus.replace(
                    "{value}", formatPeriodCompact(skuData.freeTrialPeriod, 1, context)
                )
                )
            }
            //the rest is style
            val spannableTitle = SpannableString(title.toString())
            var offerSpanned = SpannableString(offerText.toString())
            // Only the offer part is shrunk: to 70 percent when screenWidth is below 300 and to 90
            // percent otherwise. The title keeps its normal size.
            offerSpanned.setSpan(
                RelativeSizeSpan(if (screenWidth < 300) 0.7f else 0.9f),
                0,
                offerSpanned.length,
                0
            )

            val concat = SpannableStringBuilder().append(spannableTitle).append(offerSpanned)
            val spannable = SpannableString.valueOf(concat)
            return spannable
        } else {
            val concat = SpannableStringBuilder().append(title.toString()).append("\n").append(buttonTextFromApi)
            return concat
        }
    }
}

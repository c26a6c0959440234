/*
 * Picks a sponsor advert link and logo, but only for two specific package names and only within a
 * fixed time window.
 */
package com.zendelix.skyline.misc

import android.content.Context
import de.geomobile.tourinfo.R
import java.text.SimpleDateFormat
import java.util.Calendar

object VEAdvert {

    fun getAdvertData(context: Context): VEAdvertData? {
        // Any other package gets null, so no advert is shown.
        if (context.packageName != "com.zendelix.Zendelix" &&
            context.packageName != "com.zendelix.skylinestandalone"
        ) {
            return null
        }

        // The pattern parses timestamps that carry a numeric offset such as +0200, so the three
        // limits are absolute instants.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z")
        val monthOne = simpleDateFormat.parse("2022-08-18T00:00:00 +0200")
        val monthThree = simpleDateFormat.parse("2022-09-19T00:00:00 +0200")
        val monthFour = simpleDateFormat.parse("2022-10-19T00:00:00 +0200")
        // Uses the device clock, so changing the system time changes the result.
        val today = Calendar.getInstance().time

        // Before the first instant, or after the third, there is no advert.
        if (today.before(monthOne)) {
            return null
        }

        if (today.after(monthFour)) {
            return null
        }

        // Between the first and second instants the first link is used; from the second to the
        // third, the second link is used; both use the same logo.
        return if (today.before(monthThree)) {
            VEAdvertData(
                "https://www.hiking-portal.example/en/partner/sponsor/66861119/?i=66861119",
                R.drawable.advert_adidas
            )
        } else {
            VEAdvertData(
                "https://www.hiking-portal.example/en/challenge/sponsor-challenge/66998566/",
                R.drawable.advert_adidas
            )
        }
    }

    data class VEAdvertData(val url: String, val logo: Int)
}

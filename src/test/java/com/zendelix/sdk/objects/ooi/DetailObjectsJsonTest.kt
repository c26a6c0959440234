/*
 * Checks that detail objects read by type through the shared mapper carry their type-specific
 * data: a ski resort's report time, altitudes and slope lengths, a premium meta that works as
 * price info for finding a product, and opening-time specials with their date ranges. Each test
 * feeds a small detail JSON, built by one helper, through the same mapper.
 */
package com.zendelix.sdk.objects.ooi

import app.purchase.ProductSku
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DetailObjectsJsonTest {

    private val mapper = ObjectMappers.getSharedMapper()

    /**
     * Builds a minimal detail JSON of the given type; extra is pasted before the closing brace, so
     * it must start with a comma, and the caller casts the result to the class the type picks.
     */
    private fun detailed(type: String, extra: String): OoiDetailed = mapper.readValue(
        """{"id":"$type-1","type":"$type","title":"T","category":{"id":"c1"},"point":[11.5,47.25]$extra}""",
        OoiDetailed::class.java
    )

    @Test
    fun skiResortReadsSlopesReportTimeAndAltitudes() {
        val resort = detailed(
            "skiresort",
            ""","transmissionTime":"2026-12-14T07:30:00Z","altitudeTop":2300,"altitudeBase":1100,
            "slopesInfo":{"lengthTotal":50000,"lengthOpen":42000,"redLengthTotal":9000,"redLengthOpen":4000,"snowmakingLengthTotal":30000}"""
        ) as SkiResort
        // The report time is kept as the string given, not parsed.
        assertEquals("2026-12-14T07:30:00Z", resort.transmissionTime)
        assertEquals(2300, resort.altitudeTop)
        assertEquals(1100, resort.altitudeBase)
        assertEquals(42000, resort.slopesInfo.lengthOpen)
        assertEquals(4000, resort.slopesInfo.redLengthOpen)
        // A slope length missing from the JSON reads as 0.
        assertEquals(0, resort.slopesInfo.blueLengthTotal)
        // A builder made from the resort keeps its slope data when built again.
        assertEquals(30000, resort.newBuilder().build().slopesInfo.snowmakingLengthTotal)
    }

    @Test
    fun premiumMetaIsAPriceInfoThatFindsItsProduct() {
        val poi = detailed("poi", ""","meta":{"premium":{"userAccess":false,"price":800,"priceText":"8 €","name":"tour.1"}}""")
        val premium = poi.meta.premium
        assertEquals(800, premium.price)
        assertEquals(false, premium.isUserAccess)
        // The premium meta serves directly as the price info for finding a product, and these
        // values find TOUR_1.
        assertEquals(ProductSku.TOUR_1, ProductSku.findByPriceInfo(premium))
    }

    @Test
    fun openingTimeSpecialsCarryTheirDateRanges() {
        val poi = detailed(
            "poi",
            ""","openTimes":{"specials":[{"formattedText":"Christmas closed","dates":[{"from":"2026-12-24","to":"2026-12-26"}]},{"formattedText":"Always"}]}"""
        ) as Poi
        val specials = poi.openTimes.specials
        // Specials keep their order, and each date range keeps from and to as strings.
        assertEquals("2026-12-26", specials[0].dates[0].to)
        assertEquals("Christmas closed", specials[0].formattedText)
        // A special without dates has an empty list, not null.
        assertTrue(specials[1].dates.isEmpty())
    }
}

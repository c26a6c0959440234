/*
 * Checks CoordinateConverter's UTM zone and band lookups, and its grid references for the British,
 * Irish and Swiss grids. It also checks degree-minute-second input and reprojection through proj4j
 * between WGS84, national grids and UTM. ProjCoordinate carries easting or longitude as x and
 * northing or latitude as y, while the lat/lon helpers take latitude first.
 */
package app.units

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.locationtech.proj4j.ProjCoordinate

class CoordinateConverterTest {

    /**
     * c must not be null, and the tolerance is in the coordinate's own unit.
     */
    private fun assertXY(x: Double, y: Double, c: ProjCoordinate?, tolerance: Double = 1e-6) {
        assertEquals(x, c!!.x, tolerance)
        assertEquals(y, c.y, tolerance)
    }

    @Test
    fun utmZonesAndBands() {
        // Ordinary zones follow floor((lon + 180) / 6) + 1, so 13.4° gives 33.
        assertEquals(33, CoordinateConverter.getUtmZone(52.5, 13.4))
        // At 60°N, 5°E that rule gives 31, but the Norway exception widens zone 32 over this
        // point.
        assertEquals(32, CoordinateConverter.getUtmZone(60.0, 5.0))
        // In the Svalbard band only the odd zones 31 to 37 exist, so 10°E falls in 33 and 40°E in
        // 37.
        assertEquals(33, CoordinateConverter.getUtmZone(78.0, 10.0))
        assertEquals(37, CoordinateConverter.getUtmZone(80.0, 40.0))
        assertEquals(61, CoordinateConverter.getUtmZone(0.0, 180.0))
        assertEquals("U", CoordinateConverter.getLatitudeBand(52.5))
        assertEquals("H", CoordinateConverter.getLatitudeBand(-33.9))
        assertEquals("N", CoordinateConverter.getLatitudeBand(0.0))
        // X also takes 84° itself, and any latitude above that gives Z.
        assertEquals("X", CoordinateConverter.getLatitudeBand(84.0))
        assertEquals("C", CoordinateConverter.getLatitudeBand(-80.0))
        assertEquals("Z", CoordinateConverter.getLatitudeBand(84.5))
        assertEquals(33, CoordinateConverter.parseZoneNumber("33U"))
        // The easting is cut, not rounded. A negative northing gets 10,000,000 added, as in the
        // southern hemisphere, and a null band leaves only the zone number.
        assertEquals("33M 500000 9999000", CoordinateConverter.formatUtm(ProjCoordinate(500000.7, -1000.0), 33, "M"))
        assertEquals("32 1 2", CoordinateConverter.formatUtm(ProjCoordinate(1.0, 2.0), 32, null))
    }

    @Test
    fun britishGridLettersRoundTrip() {
        // Both values are cut to whole metres and written as the 100 km square letters plus two
        // five-digit remainders with leading zeros.
        assertEquals("TQ 30000 80000", CoordinateConverter.toGridReference(ProjCoordinate(530000.9, 180000.0)))
        assertEquals("SV 00042 00007", CoordinateConverter.toGridReference(ProjCoordinate(42.0, 7.0)))
        assertXY(530000.0, 180000.0, CoordinateConverter.parseGridReference("TQ", " 30000 ", "80000"))
        assertXY(651409.0, 313177.0, CoordinateConverter.parseGridReference("TG", "51409", "13177"))
        // Lowercase letters, more than five digits, non-digits and a null square each give null.
        assertNull(CoordinateConverter.parseGridReference("tq", "30000", "80000"))
        assertNull(CoordinateConverter.parseGridReference("TQ", "300000", "80000"))
        assertNull(CoordinateConverter.parseGridReference("TQ", "ab", "80000"))
        assertNull(CoordinateConverter.parseGridReference(null, "1", "2"))
    }

    @Test
    fun irishAndSwissGrids() {
        assertEquals("O 15904 34671", CoordinateConverter.toRoundedGridReference(ProjCoordinate(315904.4, 234671.4)))
        assertXY(315904.0, 234671.0, CoordinateConverter.parseIrishGrid("O", "15904", "34671"))
        // Square B lies 100 km east and 400 km north of the grid origin, and "42" adds 42 m.
        assertXY(100042.0, 400000.0, CoordinateConverter.parseIrishGrid("B", "42", "0"))
        assertNull(CoordinateConverter.parseIrishGrid("I", "1", "1"))
        assertNull(CoordinateConverter.parseIrishGrid("o", "1", "1"))
        assertEquals("2'600'000E 1'200'000N", CoordinateConverter.formatEastingNorthing(ProjCoordinate(2600000.4, 1200000.0)))
        // Each axis takes kilometres and metres, plus an offset of 2,000,000 east and 1,000,000
        // north, so 600 km + 0 m east gives 2,600,000.
        assertXY(2600000.0, 1200000.0, CoordinateConverter.parseSwissGrid("600", "0", "200", "0"))
        assertNull(CoordinateConverter.parseSwissGrid("6x0", "0", "200", "0"))
        assertXY(1.5, -2.0, CoordinateConverter.parseEastingNorthing("1.5", "-2"))
    }

    @Test
    fun degreesMinutesSeconds() {
        // The latitude list comes first, and x returns the longitude. The sign of −0.0 still makes
        // 0°30′ south, −0.5, and 13°24′36″ is 13 + 0.4 + 0.01 = 13.41.
        assertXY(13.41, -0.5, CoordinateConverter.fromDms(listOf(-0.0, 30.0, 0.0), listOf(13.0, 24.0, 36.0)))
        // A negative degree value makes the whole angle negative, so −8°30′ is −8.5.
        assertXY(-8.5, 47.25, CoordinateConverter.fromDms(listOf(47.0, 15.0, 0.0), listOf(-8.0, 30.0, 0.0)))
    }

    @Test
    fun projectsWgs84IntoNationalGrids() {
        // Ordnance Survey's worked example (on OSGB36) and swisstopo's reference point (on WGS84).
        val os = CoordinateConverter.reproject(ProjCoordinate(1.71792158, 52.65757031), "EPSG:4277", "EPSG:27700")
        assertXY(651409.903, 313177.270, os, 1e-3)
        // toOsGrid reads WGS84 coordinates, so the datum shift to OSGB36 moves the result about
        // 128 m east and 39 m south of the reprojected example above.
        assertEquals("TG 51538 13138", CoordinateConverter.toOsGrid(52.6575703, 1.7179216))
        val wgs = CoordinateConverter.reproject(CoordinateConverter.toProjection(52.6575703, 1.7179216, "EPSG:27700"), "EPSG:27700", "EPSG:4326")
        assertXY(1.7179216, 52.6575703, wgs, 1e-6)
        assertXY(2700000.0, 1100000.0, CoordinateConverter.toProjection(46.0441306, 8.7304972, "EPSG:2056"), 5.0)
        assertEquals("O ", CoordinateConverter.toIrishGrid(53.3498, -6.2603).substring(0, 2))
        // 15°E is zone 33's central meridian and 0° is the equator, hence easting 500000 and
        // northing 0.
        val utm = CoordinateConverter.reprojectToUtm(ProjCoordinate(15.0, 0.0), "EPSG:4326", 33)
        assertXY(500000.0, 0.0, utm, 1e-3)
        // The round trip only holds if toProjection with "UTM" used zone 33, the zone 13.4° falls
        // in.
        val back = CoordinateConverter.reprojectFromUtm(CoordinateConverter.toProjection(52.5, 13.4, "UTM"), 33, "EPSG:4326")
        assertXY(13.4, 52.5, back, 1e-7)
    }
}

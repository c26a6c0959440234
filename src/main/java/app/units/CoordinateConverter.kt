/*
 * Converts between latitude/longitude and several grid notations, using proj4j for the projection
 * math and integer arithmetic for the grid letters. Coordinates travel as ProjCoordinate, with x
 * as easting or longitude and y as northing or latitude. The toOsGrid, toIrishGrid and toSwissGrid
 * methods reproject from EPSG:4326 and then pass the result to a formatter, while the parse
 * methods turn user text back into grid metres. The letter encoders and decoders share one scheme:
 * 25 letters with 'I' skipped, laid out five per row, with rows counted down from the north.
 * Nothing is cached, and each call builds its own number formats and proj4j factories.
 */
package app.units

import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import kotlin.math.floor
import kotlin.math.pow

object CoordinateConverter {

    @JvmStatic
    fun toGridReference(enCoordinate: ProjCoordinate): String {
        // toInt truncates toward zero, so fractional metres are dropped rather than rounded,
        // unlike in toRoundedGridReference.
        val easting = enCoordinate.x.toInt()
        val northing = enCoordinate.y.toInt()
        val buffer = StringBuilder()
        buffer.append(toOsGridLetters(easting, northing))
        buffer.append(' ')
        // Only the last five digits are printed, so 530000 appears as 30000; the letters carry the
        // dropped part.
        appendPadded(buffer, easting, 5)
        buffer.append(" ")
        appendPadded(buffer, northing, 5)
        return buffer.toString()
    }

    private fun appendPadded(buffer: StringBuilder, number: Int, digits: Int) {
        // A new default-locale format is built on each call. minimumIntegerDigits pads with zeros
        // and maximumIntegerDigits drops high-order digits, so 42 becomes 00042 and 530000 becomes
        // 30000.
        val numberFormat = NumberFormat.getInstance()
        numberFormat.isGroupingUsed = false
        numberFormat.isParseIntegerOnly = true
        numberFormat.minimumIntegerDigits = digits
        numberFormat.maximumIntegerDigits = digits
        buffer.append(numberFormat.format(number))
    }

    // Letters of the 500 km and 100 km grid squares; 'I' is skipped, blanks when out of range
    private fun toOsGridLetters(easting: Int, northing: Int): String {
        // For easting 530000 and northing 180000, eastRecord is 3 and northRecord is 1, so
        // firstIndex is 18; it is shifted past 'I' to 19, which gives 'T'.
        val eastRecord = (easting + 1000000) / 500000
        val northRecord = (northing + 500000) / 500000

        val firstIndex = 5 * (5 - northRecord) + eastRecord - 5
        val index1 = if (firstIndex > 7) firstIndex + 1 else firstIndex
        val firstLetter = (index1 + 65).toChar()

        // The second letter comes from the 100 km position inside the 500 km square. Here eastMod
        // is 0 and northernMod is 5*(4-1)+0 = 15, shifted to 16, which gives 'Q', so the pair is
        // TQ.
        val eastMod = (easting + 1000000) % 500000 / 100000
        val northernMod = 5 * (4 - (northing + 500000) % 500000 / 100000) + eastMod

        val index2 = if (northernMod > 7) northernMod + 1 else northernMod
        val secondLetter = (index2 + 65).toChar()

        val outputFirstLetter: Char
        val outputSecondLetter: Char
        // Both letters are blanked together, even when only one index is out of range.
        if (index1 < 0 || index1 > 25 || index2 < 0 || index2 > 25) {
            outputFirstLetter = ' '
            outputSecondLetter = ' '
        } else {
            outputFirstLetter = firstLetter
            outputSecondLetter = secondLetter
        }

        return "$outputFirstLetter$outputSecondLetter"
    }

    @JvmStatic
    fun toRoundedGridReference(enCoordinate: ProjCoordinate): String {
        // Math.rint rounds halves to the even neighbour, so 315432.5 becomes 315432 and 315433.5
        // becomes 315434.
        val easting = Math.rint(enCoordinate.x).toInt()
        val northing = Math.rint(enCoordinate.y).toInt()
        val letter = toIrishGridLetter(easting, northing)
        val buffer = StringBuilder()
        buffer.append(letter)
        buffer.append(' ')
        // These are the remainders inside the 100 km square, so 315433 becomes 15433;
        // toIrishGridLetter encodes the quotient.
        val eastingModulo = easting % 100000
        val northingModulo = northing % 100000
        appendPadded(buffer, eastingModulo, 5)
        buffer.append(' ')
        appendPadded(buffer, northingModulo, 5)
        return buffer.toString()
    }

    @JvmStatic
    fun formatEastingNorthing(enCoordinate: ProjCoordinate): String {
        // The default-locale symbols get an apostrophe as grouping separator, and the pattern has
        // no fraction digits. So 2600000.4 and 1200000 give 2'600'000E 1'200'000N.
        val symbols = DecimalFormatSymbols.getInstance()
        symbols.groupingSeparator = '\''
        val format = DecimalFormat("#,###,###", symbols)
        return format.format(enCoordinate.x) + "E " + format.format(enCoordinate.y) + "N"
    }

    @JvmStatic
    fun formatUtm(utmCoordinate: ProjCoordinate, utmZone: Int, latitudeBand: String?): String {
        val buffer = StringBuilder()
        // The output is the zone, the optional band, then easting and northing in whole metres,
        // such as 33H 500000 6249999. Only the northing gets the negative-value offset.
        buffer.append(utmZone)
        if (latitudeBand != null) {
            buffer.append(latitudeBand)
        }
        buffer.append(" ")
        appendMeters(buffer, utmCoordinate.x, false)
        buffer.append(" ")
        appendMeters(buffer, utmCoordinate.y, true)
        return buffer.toString()
    }

    @JvmStatic
    fun parseGridReference(
        letters: String?,
        eastingString: String?,
        northingString: String?
    ): ProjCoordinate? {
        if (letters == null || eastingString == null || northingString == null) {
            return null
        }
        val easting = eastingString.trim { it <= ' ' }
        val northing = northingString.trim { it <= ' ' }
        // Letters are trimmed but not upper-cased, so lowercase letters give codes past 25 and are
        // rejected below.
        val gridReference = letters.trim { it <= ' ' }
        if (gridReference.length != 2 || easting.length > 5 || northing.length > 5) {
            return null
        }
        val coordinate = ProjCoordinate()
        try {
            val numberFormat = NumberFormat.getInstance()
            // parse throws ParseException when no number starts the text, which is caught below.
            // It may stop before the end, so trailing non-digits are ignored.
            val eastingNumber = numberFormat.parse(easting) ?: return null
            coordinate.x = eastingNumber.toDouble()
            val northingNumber = numberFormat.parse(northing) ?: return null
            coordinate.y = northingNumber.toDouble()
            // Evaluates to 1: the parsed digits are used without scaling
            val precision = 5.0
            val factor: Int = 10.0.pow(precision - precision).toInt()
            var firstLetterCode = 0
            var secondLetterCode = 0
            if (gridReference.length == 2) {
                // Codes past 'H' are reduced by one to skip 'I', so 'T' goes from 19 to 18 and 'Q'
                // goes from 16 to 15.
                firstLetterCode = gridReference[0].code - 65
                if (firstLetterCode > 7) {
                    firstLetterCode--
                }
                secondLetterCode = gridReference[1].code - 65
                if (secondLetterCode > 7) {
                    secondLetterCode--
                }
                // After the shift only 0..24 is accepted, which rejects anything below 'A' or
                // beyond 'Z'.
                if (firstLetterCode < 0 || firstLetterCode >= 25 || secondLetterCode < 0 || secondLetterCode >= 25) {
                    return null
                }
            }
            // This is the inverse of toOsGridLetters. For TQ, eastingOffset is 0 + (3-2)*500000 =
            // 500000 and northingOffset is (3-3)*500000 + (4-3)*100000 = 100000, so TQ 30000 80000
            // gives 530000, 180000.
            val eastingOffset =
                secondLetterCode % 5 * 100000 + (firstLetterCode % 5 - 2) * 500000
            val northingOffset =
                (3 - firstLetterCode / 5) * 500000 + (4 - secondLetterCode / 5) * 100000
            coordinate.x = eastingOffset + factor * coordinate.x
            coordinate.y = northingOffset + factor * coordinate.y
            return coordinate
        } catch (exception: ParseException) {
        }
        // This is reached only after a ParseException; every other outcome returns inside the try.
        return null
    }

    @JvmStatic
    fun parseIrishGrid(
        letter: String?,
        eastingString: String?,
        northingString: String?,
    ): ProjCoordinate? {
        if (letter == null || eastingString == null || northingString == null) {
            return null
        }
        // Lengths are checked on the untrimmed text, so up to five characters are accepted, spaces
        // included.
        if (letter.length != 1 || eastingString.length > 5 || northingString.length > 5) {
            return null
        }
        val letterChar = letter[0]
        // '[' is the character after 'Z', so this accepts upper-case 'A' to 'Z' except 'I'.
        if (letterChar < 'A' || letterChar >= '[' || letterChar == 'I') {
            return null
        }
        // Left-padding with zeros keeps the value, so "123" still parses as 123 metres.
        val busEasting = eastingString.padStart(5, '0')
        val busNorthing = northingString.padStart(5, '0')
        val coordinate = ProjCoordinate()
        try {
            val numberFormat = NumberFormat.getInstance()
            val eastingNumber = numberFormat.parse(busEasting) ?: return null
            coordinate.x = eastingNumber.toDouble()
            val northingNumber = numberFormat.parse(busNorthing) ?: return null
            coordinate.y = northingNumber.toDouble()
        } catch (exception: ParseException) {
            return null
        }
        // 100 km square letter, 'I' is skipped
        val index = letter[0].code - 65
        // For 'O', index 14 becomes 13, which gives northingBlock 4 - 2 = 2 and eastingBlock 3, so
        // O 15000 34000 yields 315000, 234000.
        val adjustedIndex = if (('H' < letter[0])) index - 1 else index
        val northingBlock = 4 - adjustedIndex / 5
        val eastingBlock = adjustedIndex % 5
        coordinate.x += (eastingBlock * 100000).toDouble()
        coordinate.y += (northingBlock * 100000).toDouble()
        return coordinate
    }

    @JvmStatic
    fun parseSwissGrid(
        eastingA: String?,
        northingA: String?,
        eastingB: String?,
        northingB: String?,
    ): ProjCoordinate? {
        if (eastingA == null || northingA == null || eastingB == null || northingB == null) {
            return null
        }
        try {
            // Each part is zero-padded to at least three digits. x joins "2", eastingA and
            // northingA, so "600" and "0" give 2600000, and y joins "1", eastingB and northingB.
            // Non-numeric text makes toInt throw, and the method then returns null.
            val formattedEastingA = String.format("%03d", eastingA.toInt())
            val formattedNorthingA = String.format("%03d", northingA.toInt())
            val x = "2$formattedEastingA$formattedNorthingA"
            val formattedEastingB = String.format("%03d", eastingB.toInt())
            val formattedNorthingB = String.format("%03d", northingB.toInt())
            val y = "1$formattedEastingB$formattedNorthingB"
            val coordinate = ProjCoordinate()
            coordinate.x = x.toDouble()
            coordinate.y = y.toDouble()
            return coordinate
        } catch (exception: NumberFormatException) {
            return null
        }
    }

    @JvmStatic
    fun parseEastingNorthing(easting: String, northing: String): ProjCoordinate? {
        val coordinate = ProjCoordinate()
        coordinate.x = easting.toDouble()
        coordinate.y = northing.toDouble()
        return coordinate
    }

    fun toOsGrid(latitude: Double, longitude: Double): String {
        // ProjCoordinate takes x first, so longitude goes before latitude.
        val projected = reproject(ProjCoordinate(longitude, latitude), "EPSG:4326", "EPSG:27700")
        return toGridReference(projected)
    }

    fun toIrishGrid(latitude: Double, longitude: Double): String {
        val projected = reproject(ProjCoordinate(longitude, latitude), "EPSG:4326", "EPSG:29903")
        return toRoundedGridReference(projected)
    }

    fun toSwissGrid(latitude: Double, longitude: Double): String {
        val projected = reproject(ProjCoordinate(longitude, latitude), "EPSG:4326", "EPSG:2056")
        return formatEastingNorthing(projected)
    }

    /**
     * projection may also be "UTM", which reproject resolves to a zone computed from the point
     * itself.
     */
    fun toProjection(latitude: Double, longitude: Double, projection: String): ProjCoordinate {
        return reproject(ProjCoordinate(longitude, latitude), "EPSG:4326", projection)
    }

    fun fromDms(latitude: List<Double>, longitude: List<Double>): ProjCoordinate {
        val latitudeDegrees = dmsToDegrees(latitude)
        val longitudeDegrees = dmsToDegrees(longitude)
        return ProjCoordinate(longitudeDegrees, latitudeDegrees)
    }


    // Degrees, minutes, seconds to decimal degrees; the sign of the degrees applies to all parts
    private fun dmsToDegrees(degree: List<Double>): Double {
        // compareTo orders -0.0 below 0.0, so a degrees value of -0.0 still makes the minutes and
        // seconds negative. For example, [-12, 30, 0] gives -12.5. The list needs at least three
        // entries.
        val sign = if (0.0.compareTo(degree[0]) > 0) -1.0 else 1.0
        return degree[0] + degree[1] / 60.0 * sign + degree[2] / 3600.0 * sign
    }

    @JvmStatic
    fun getLatitudeBand(latitude: Double): String {
        // Bands are 8 degrees wide from -80, except X, which spans 72 to 84. Latitudes outside
        // -80..84, and NaN, fall through to 'Z'.
        val char = when {
            84.0 >= latitude && latitude >= 72.0 -> 'X'
            72.0 > latitude && latitude >= 64.0 -> 'W'
            64.0 > latitude && latitude >= 56.0 -> 'V'
            56.0 > latitude && latitude >= 48.0 -> 'U'
            48.0 > latitude && latitude >= 40.0 -> 'T'
            40.0 > latitude && latitude >= 32.0 -> 'S'
            32.0 > latitude && latitude >= 24.0 -> 'R'
            24.0 > latitude && latitude >= 16.0 -> 'Q'
            16.0 > latitude && latitude >= 8.0 -> 'P'
            8.0 > latitude && latitude >= 0.0 -> 'N'
            0.0 > latitude && latitude >= -8.0 -> 'M'
            -8.0 > latitude && latitude >= -16.0 -> 'L'
            -16.0 > latitude && latitude >= -24.0 -> 'K'
            -24.0 > latitude && latitude >= -32.0 -> 'J'
            -32.0 > latitude && latitude >= -40.0 -> 'H'
            -40.0 > latitude && latitude >= -48.0 -> 'G'
            -48.0 > latitude && latitude >= -56.0 -> 'F'
            -56.0 > latitude && latitude >= -64.0 -> 'E'
            -64.0 > latitude && latitude >= -72.0 -> 'D'
            -72.0 > latitude && latitude >= -80.0 -> 'C'
            else -> 'Z'
        }
        return String.format("%c", char)
    }

    @JvmStatic
    fun getUtmZone(latitude: Double, longitude: Double): Int {
        // Zones are 6 degrees wide starting at -180, so longitude 4.0 gives 1 + floor(184/6) = 31.
        val defaultZone = 1 + floor((longitude + 180.0) / 6.0).toInt()
        var zone = defaultZone
        // Between latitudes 56 and 64 and longitudes 3 and 12 the zone is forced to 32, so
        // longitude 4.0 at latitude 60 becomes 32 instead of 31.
        if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0) {
            zone = 32
        }
        // Between latitudes 72 and 84, only zones 31, 33, 35 and 37 are used for longitudes 0 to
        // 42. For example, longitude 10 at latitude 75 moves from 32 to 33.
        if (latitude >= 72.0 && latitude < 84.0) {
            if (longitude >= 0.0 && longitude < 9.0) {
                zone = 31
            } else if (longitude >= 9.0 && longitude < 21.0) {
                zone = 33
            } else if (longitude >= 21.0 && longitude < 33.0) {
                zone = 35
            } else if (longitude >= 33.0 && longitude < 42.0) {
                zone = 37
            }
        }
        return zone
    }

    @JvmStatic
    fun parseZoneNumber(zone: String): Int {
        // All non-digits are removed before parsing, so "33U" gives 33. A zone with no digits
        // makes toInt throw NumberFormatException.
        return Regex("\\D+").replace(zone, "").toInt()
    }

    private fun appendMeters(buffer: StringBuilder, meters: Double, isBandSplit: Boolean) {
        // For the northing, a negative value is raised by 10,000,000 m, so -3750000.7 becomes
        // 6249999.3, and toInt then truncates it to 6249999.
        val m1 = if (isBandSplit && meters < 0.0) meters + 1.0E7 else meters
        val i = m1.toInt()
        buffer.append(i)
    }

    @JvmStatic
    fun reproject(
        coordinate: ProjCoordinate,
        sourceProjection: String,
        targetProjection: String
    ): ProjCoordinate {
        val transformFactory = CoordinateTransformFactory()
        val csFactory = CRSFactory()
        val sourceCrs: CoordinateReferenceSystem = csFactory.createFromName(sourceProjection)
        val targetCrs: CoordinateReferenceSystem =
            if (targetProjection == "UTM") {
                val wgs84Coordinate = reproject(coordinate, sourceProjection, "EPSG:4326")
                val zoned =
                    "+proj=utm +zone=" + getUtmZone(wgs84Coordinate.y, wgs84Coordinate.x)
                csFactory.createFromParameters("utm", zoned)
            } else {
                csFactory.createFromName(targetProjection)
            }
        val transform = transformFactory.createTransform(sourceCrs, targetCrs)
        val result = ProjCoordinate()
        // transform writes into result instead of returning a new coordinate.
        transform.transform(coordinate, result)
        return result
    }

    @JvmStatic
    fun reprojectToUtm(
        coordinate: ProjCoordinate,
        sourceProjection: String,
        utmZone: Int,
    ): ProjCoordinate {
        // Unlike reproject with "UTM", this uses the caller's zone, so a point can be expressed in
        // a zone other than its own.
        val transformFactory = CoordinateTransformFactory()
        val csFactory = CRSFactory()
        val sourceCrs: CoordinateReferenceSystem = csFactory.createFromName(sourceProjection)
        val targetCrs: CoordinateReferenceSystem =
            csFactory.createFromParameters("utm", "+proj=utm +zone=" + utmZone)
        val transform = transformFactory.createTransform(sourceCrs, targetCrs)
        val result = ProjCoordinate()
        transform.transform(coordinate, result)
        return result
    }

    @JvmStatic
    fun reprojectFromUtm(
        coordinate: ProjCoordinate,
        utmZone: Int,
        targetProjection: String
    ): ProjCoordinate {
        val transformFactory = CoordinateTransformFactory()
        val csFactory = CRSFactory()
        // This is the same zone-only UTM definition as in reprojectToUtm, here used as the source,
        // so the two round-trip with a matching zone.
        val sourceCrs: CoordinateReferenceSystem =
            csFactory.createFromParameters("utm", "+proj=utm +zone=" + utmZone)
        val targetCrs: CoordinateReferenceSystem = csFactory.createFromName(targetProjection)
        val transform = transformFactory.createTransform(sourceCrs, targetCrs)
        val result = ProjCoordinate()
        transform.transform(coordinate, result)
        return result
    }

    // Letter of the 100 km square; letters after 'H' shift by one to skip 'I'
    private fun toIrishGridLetter(
        easting: Int,
        northing: Int
    ): String {
        // Integer division gives the 100 km block, and northing blocks count down from 4. For
        // 315433, 234000 the blocks are 3 and 2, so 3 + 10 + 65 gives 'N', which is shifted to
        // 'O'.
        val eastingBlock = easting / 100000
        val northingBlock = 4 - northing / 100000
        val letter = (eastingBlock + northingBlock * 5 + 65).toChar()
        val adjustedLetter = if (letter > 'H') {
            (letter.code + 1).toChar()
        } else {
            letter
        }
        return adjustedLetter.toString()
    }
}

package app.format2

import android.content.Context
import app.format.CompassDirection
import app.format.CoordinateFormat
import app.format.OutputFormat
import app.format.ValueFormat
import app.units.CoordinateConverter
import org.locationtech.proj4j.ProjCoordinate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * A formatter for coordinates in the formatting schemes of [CoordinateFormat].
 */
class CoordinateFormatter(private val context: Context, private val locale: Locale) {

	/**
	 * Formatting before setCoordinates gives 0,0 in DECIMAL. Values persist between calls, so a
	 * reused instance keeps the last coordinates and type.
	 */
	private var latitude = 0.0
	private var longitude = 0.0
	private var type: CoordinateFormat = CoordinateFormat.DECIMAL

	fun formatDefault(): String = formatForType()
	fun formatAutoDefault(): String = formatAuto()
	fun formatAccessible(): String = formatForType(OutputFormat.ACCESSIBILITY_LABEL)

	/**
	 * Formats coordinates; decimal coordinates are formatted as signed degrees,
	 * all other types as by [formatForType].
	 * @param outputFormat the output format
	 * @return the format string
	 */
	fun formatAuto(outputFormat: OutputFormat = OutputFormat.STANDARD): String {
		return when (type) {
			// Signed form: no direction suffix, and the separator is always ", ".
			CoordinateFormat.DECIMAL -> formatDecimal(outputFormat, true, true)
			else -> formatForType(outputFormat)
		}
	}

	/**
	 * Formats coordinates.
	 * @param outputFormat the output format
	 * @return the format string
	 */
	fun formatForType(outputFormat:OutputFormat = OutputFormat.STANDARD): String = when (type) {
		// The when must stay exhaustive, so a new CoordinateFormat constant won't compile until it
		// is handled here.
		CoordinateFormat.DECIMAL -> formatDecimal(outputFormat)
		CoordinateFormat.GEOGRAPHIC -> formatGeographic(outputFormat)
		CoordinateFormat.UTM -> formatUtm()
		CoordinateFormat.BRITISH_GRID -> formatBritishGrid()
		CoordinateFormat.IRISH_GRID -> formatIrishGrid()
		CoordinateFormat.SWISS_LV95 -> formatSwissGrid()
	}

	/**
	 * Formats this WGS84 coordinate as a British National Grid reference.
	 * @return the grid reference
	 */
	fun formatBritishGrid(): String = CoordinateConverter.toGridReference(CoordinateConverter.toProjection(latitude, longitude, "EPSG:27700"))

	/**
	 * Formats this WGS84 coordinate as an Irish Grid reference.
	 * @return the grid reference
	 */
	fun formatIrishGrid(): String = CoordinateConverter.toRoundedGridReference(CoordinateConverter.toProjection(latitude, longitude, "EPSG:29903"))

	/**
	 * Formats this WGS84 coordinate as a Swiss LV95 grid reference.
	 * @return the grid reference
	 */
	fun formatSwissGrid(): String = CoordinateConverter.formatEastingNorthing(CoordinateConverter.toProjection(latitude, longitude, "EPSG:2056"))

	/**
	 * Formats the latitude and longitude as a Universal Transverse Mercator (UTM) coordinate.
	 * @return the Universal Transverse Mercator grid reference string
	 */
	fun formatUtm(): String {
		// longitude normalised to [-180,180)
		val lng = longitude + 180 - floor((longitude + 180) / 360) * 360 - 180
		// The zone is taken from the longitude wrapped into [-180,180), so 190 becomes 370 - 360 -
		// 180 = -170. The reprojection below still gets the raw longitude.
		val zone = CoordinateConverter.getUtmZone(latitude, lng)
		val band = CoordinateConverter.getLatitudeBand(latitude)
		// CoordinateRecord takes x first, so longitude comes before latitude.
		val transformed = CoordinateConverter.reprojectToUtm(ProjCoordinate(longitude, latitude), "EPSG:4326", zone)
		return CoordinateConverter.formatUtm(transformed, zone, band)
	}

	/**
	 * Formats the coordinates as decimal degrees.
	 * @param output this formatting output option with respect to localisation
	 * @param north whether to format signed degrees instead of cardinal directions
	 * @param decimal whether to separate signed degrees as for an accessibility label
	 * @return the decimal format
	 */
	private fun formatDecimal(output: OutputFormat, north: Boolean = false, decimal:Boolean=false): String {
		val format = ValueFormat.ofFixedDigits(6, 6);
		// Negative values keep their minus sign. With decimal set, the accessibility separator is
		// used whatever output is.
		return if (north) {
			String.format(locale, "%s%s%s",
				format.format(locale, latitude),
				separator(if (decimal) OutputFormat.ACCESSIBILITY_LABEL else output),
				 format.format(locale,longitude))
		} else {
			// Magnitudes only: the sign is carried by the direction label, so -33.5 prints its
			// absolute value followed by the label from forLatitude(-33.5).
			String.format(
				locale, "%s%s%s%s%s",
				format.format(locale,abs(latitude)), formatLatitude(latitude, output),
				separator(output),
				format.format(locale, abs(longitude)),formatLongitude(longitude, output))
		}
	}


	/**
	 * Latitude comes before longitude, as in the decimal form.
	 */
	private fun formatGeographic(output: OutputFormat): String {
		return formatLatitudeFull(output) + separator(output) + formatLongitudeFull(output)
	}

	private fun formatLatitudeFull(output: OutputFormat): String = formatDms(latitude) + formatLatitude(latitude, output)
	private fun formatLongitudeFull(output: OutputFormat): String = formatDms(longitude) + formatLongitude(longitude, output)

	/**
	 * Example: 12.5125 gives 12°, then 0.5125 * 60 = 30.75, so 30', then 0.75 * 60 = 45 seconds,
	 * giving 12°30'45". The sign is dropped; the caller appends the direction.
	 */
	private fun formatDms(value: Double): String {
		var value = value
		value = abs(value)
		val degrees = floor(value)
		var string: String = degrees.roundToInt().toString() + "°"
		value -= degrees
		value -= floor(value)
		// The minutes are floored, not rounded, so the remainder stays in [0,1) before it is
		// turned into seconds.
		val minutes = floor(60 * value)
		string += ValueFormat.ofPaddedInteger().format(locale, minutes.roundToInt().toDouble()) + "'"
		value *= 60
		value -= minutes
		value *= 60
		string += ValueFormat.ofPaddedOneDecimal().format(locale, value) + "\""
		return string
	}

	/**
	 * Formats the cardinal direction of the latitude.
	 * @param value  the latitude
	 * @param format the output format
	 * @return the formatted direction
	 */
	private fun formatLatitude(value: Double, format: OutputFormat): String {
		return CompassDirection.fromLatitude(value).format(context,format)
	}

	/**
	 * Formats the cardinal direction of the longitude.
	 * @param value  the longitude
	 * @param format the output format, e.g. [OutputFormat.STANDARD] or [OutputFormat.ACCESSIBILITY_LABEL]
	 * @return the formatted direction
	 */
	private fun formatLongitude(value: Double, format: OutputFormat): String {
		return CompassDirection.fromLongitude(value).format(context,format)
	}

	/**
	 * Returns the separator for the format of the labelled section.
	 * @param format the format
	 * @return either a space, or a comma and space if an accessibility label
	 */
	private fun separator(format: OutputFormat): String = if (format === OutputFormat.ACCESSIBILITY_LABEL) ", " else " "



	/**
	 * Sets the coordinates for formatting.
	 * @param latitude  the latitude
	 * @param longitude the longitude
	 */
	fun setCoordinates(latitude: Double, longitude: Double): CoordinateFormatter {
		// Both setters return this, so calls chain as
		// setCoordinates(...).setType(...).format...().
		this.latitude = latitude
		this.longitude = longitude
		return this
	}

	fun setType(type:CoordinateFormat): CoordinateFormatter{
		this.type = type
		return this
	}

}

@file:JvmName("LocationExtensionsKt2")
package app.extensions

import android.content.Context
import android.location.Location
import app.coordinates.CoordinateTitleFormatter
import app.format.CoordinateFormat
import app.format2.FormatterFactory
import app.units.CoordinateConverter
import app.location.LocationHelper
import de.geomobile.tourinfo.R
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import geo.location.GeoAddress
import java.util.Locale

fun Location.toCoordinateItems(context: Context): List<CoordinatesItem> {
    return toApiLocation().toCoordinateItems(context)
}

fun ApiLocation.toCoordinateItems(context: Context): List<CoordinatesItem> {
    // A fixed locale keeps number formatting independent of the device locale.
    val locale = Locale.US
    // One formatter is shared by all three items. Each item sets its own type right before
    // formatting.
    val formatter = FormatterFactory.create(context, locale).createCoordinateFormatter()
        .setCoordinates(latitude, longitude)
    return listOf(
        CoordinatesItem.builder().title(context.getString(R.string.coordinates_dd))
            .value(
                formatter.setType(CoordinateFormat.DECIMAL).formatDefault()
            )
            .type(CoordinatesItem.Type.DD)
            .build(),
        CoordinatesItem.builder().title(context.getString(R.string.coordinates_dms))
            .value(
                formatter.setType(CoordinateFormat.GEOGRAPHIC).formatDefault()
            )
            .type(CoordinatesItem.Type.DMS)
            .build(),
        CoordinatesItem.builder().title(context.getString(R.string.coordinates_utm))
            .value(
                formatter.setType(CoordinateFormat.UTM).formatDefault()
            )
            .type(CoordinatesItem.Type.UTM)
            .build()
    )
}

fun List<CoordinatesItem>.joinCoordinateItems(
    context: Context,
    lineSeparator: String
): String {
    // Each entry becomes "title value", joined by lineSeparator. This is the same format
    // toCoordinatesText produces.
    return joinToString(lineSeparator) { "${it.title} ${it.value}" }
}

fun Location.toCoordinatesText(context: Context, lineSeparator: String): String {
    return toCoordinateItems(context).joinToString(lineSeparator) { "${it.title} ${it.value}" }
}

/**
 * Factory method for the remote class [Address].
 */
fun GeoAddress.toAddress(): Address {
    // The street is the road plus the house number. trim drops the trailing space when the number
    // is missing, and a missing road gives a null street.
    return Address.builder()
        .country(country)
        .county(county)
        .state(state)
        .town(city)
        .zipcode(postcode)
        .streetAddress(road?.let { "$it ${houseNumber ?: ""}".trim() })
        .title(name)
        .build()
}

/**
 * Factory method for the remote class [ApiLocation].
 */
fun Location.toApiLocation(): ApiLocation {
    // Missing altitude becomes NaN rather than 0, so it is not mistaken for sea level.
    return ApiLocation(latitude, longitude, if (hasAltitude()) altitude else Double.NaN)
}

/**
 * Factory method for the platform class [Location].
 */
fun GeoAddress.toLocation(): Location {
    return Location("").apply {
        latitude = this@toLocation.latitude
        longitude = this@toLocation.longitude

        // Setting altitude marks it present, so it is assigned only when the source has one.
        if (this@toLocation.hasAltitude()) {
            altitude = this@toLocation.altitude
        }
    }
}

/**
 * Factory method for the platform class [Location].
 */
fun ApiLocation.toLocation(): Location {
    return Location("").apply {
        latitude = this@toLocation.latitude
        longitude = this@toLocation.longitude

        if (this@toLocation.hasAltitude()) {
            altitude = this@toLocation.altitude
        }
    }
}

/**
 * Factory method for the remote class [Point].
 */
fun ApiLocation.toPoint(): Point {
    return Point.builder()
        .coordinates(this)
        .build()
}

/**
 * Factory method for the remote class [ApiLocation], without altitude.
 */
fun LatLng.toApiLocation(): ApiLocation {
    return ApiLocation(latitude, longitude)
}

/**
 * Factory method for the Mapbox class [LatLng].
 */
@JvmName("apiLocationToLatLng")
fun ApiLocation.toLatLng(): LatLng {
    // Altitude is passed only when present, leaving LatLng's default otherwise.
    return if (hasAltitude()) LatLng(latitude, longitude, altitude) else LatLng(latitude, longitude)
}

/**
 * Factory method for the Mapbox class [LatLng].
 */
fun Location.toLatLng(): LatLng {
    return if (hasAltitude()) LatLng(latitude, longitude, altitude) else LatLng(latitude, longitude)
}

/**
 * Factory method for the remote class [BoundingBox].
 */
fun LatLngBounds.toBoundingBox(): BoundingBox {
    return BoundingBox.builder()
        .northEast(northEast.toApiLocation())
        .southWest(southWest.toApiLocation())
        .build()
}

/**
 * Factory method for the Mapbox class [LatLngBounds].
 */
fun BoundingBox.toLatLngBounds(): LatLngBounds {
    // Both corners go through the builder, which derives the bounds from the included points.
    return LatLngBounds.Builder()
        .include(northEast.toLatLng())
        .include(southWest.toLatLng())
        .build()
}

/**
 * @return the time zone of the location as a string.
 */
fun Location.toTimeZoneString(): String {
    return LocationHelper.locationToTimeZoneString(this)
}

fun ApiLocation.toTimeZoneString(): String {
    // Goes through Location so both types share one time-zone lookup.
    return toLocation().toTimeZoneString()
}

fun ApiLocation.toDmsText(context: Context): String {
    // No explicit locale or type is set, so the output follows the factory defaults.
    return FormatterFactory.create(context)
        .createCoordinateFormatter()
        .setCoordinates(latitude, longitude)
        .formatDefault()
}

/**
 * @return true if the coordinate is in the geographic bounds of the British Isles.
 */
fun ApiLocation.isInBritishIsles(): Boolean {
    // Inclusive ranges, so a point exactly on an edge counts as inside.
    return (longitude in -8.820011..1.999991) && (latitude in 49.789998..61.099999)
}

/**
 * @return true if the coordinate is in the geographic bounds of Ireland (Republic + Northern Ireland), including islands.
 */
fun ApiLocation.isInNorthernIreland(): Boolean {
    // This box overlaps the British Isles box. toBritishGridItem excludes it so the Irish grid
    // wins there.
    return (longitude in -10.56..-5.34) && (latitude in 51.39..55.43)
}

/**
 * @return British National Grid coordinate item, only if the location is in the British Isles outside of Ireland
 */
fun ApiLocation.toBritishGridItem(): CoordinatesItem? {
    // The Ireland check makes the British and Irish items mutually exclusive for any point.
    return if (isInBritishIsles() && !isInNorthernIreland()) {
        val coordinate = CoordinateConverter.toOsGrid(latitude, longitude)
        // Fewer than three space-separated parts yields null instead of an index error.
        val parts = coordinate.split(" ")
        if (parts.size < 3) return null
        // The parse result only gates the item. The raw converter string is what is stored as the
        // value.
        val gridRef = CoordinateConverter.parseGridReference(parts[0], parts[1], parts[2])
        return if (gridRef != null) {
            CoordinatesItem.builder()
                .title("BNG")
                .type(CoordinatesItem.Type.from("british"))
                .value(coordinate)
                .build()
        } else null
    } else {
        null
    }
}

/**
 * @return Irish Grid coordinate item, only if the location is in Ireland
 */
fun ApiLocation.toIrishGridItem(context: Context): CoordinatesItem? {
    return if (isInNorthernIreland()) {
        val coordinate = CoordinateConverter.toIrishGrid(latitude, longitude)
        val parts = coordinate.split(" ")
        if (parts.size < 3) return null
        val gridRef = CoordinateConverter.parseIrishGrid(parts[0], parts[1], parts[2])
        return if (gridRef != null) {
            CoordinatesItem.builder()
                .title(context.getString(R.string.coordinates_IG_abbreviation))
                .type(CoordinatesItem.Type.from("osigrid"))
                .value(coordinate)
                .build()
        } else null
    } else {
        null
    }
}

/**
 * @return Swiss grid coordinate item, only if the location is in the bounds of Switzerland
 */
fun ApiLocation.toSwissGridItem(context: Context): CoordinatesItem? {
    // Inclusive box check, so points outside it never reach the converter.
    return if (longitude in 5.955894..10.49238 && latitude in 45.817792..47.808381) {
        val coordinate = CoordinateConverter.toSwissGrid(latitude, longitude)
        val parts = CoordinateTitleFormatter.parts(coordinate)
        // Six parts are required. Indices 1, 2, 4 and 5 are passed on, while 0 and 3 are not.
        if (parts.size < 6) return null
        val gridRef = CoordinateConverter.parseSwissGrid(parts[1], parts[2], parts[4], parts[5])
        return if (gridRef != null) {
            CoordinatesItem.builder()
                .title(context.getString(R.string.coordinates_swissgrid_abbreviation))
                .type(CoordinatesItem.Type.from("swiss"))
                .value(coordinate)
                .build()
        } else null
    } else {
        null
    }
}

/**
 * @return Irish Grid coordinate item, only if the location is in Ireland
 */
fun Location.toIrishGridItem(context: Context): CoordinatesItem? {
    return toApiLocation().toIrishGridItem(context)
}

/**
 * @return Swiss grid coordinate item, only if the location is in the bounds of Switzerland
 */
fun Location.toSwissGridItem(context: Context): CoordinatesItem? {
    return toApiLocation().toSwissGridItem(context)
}

/**
 * @return British National Grid coordinate item, only if the location is in the British Isles outside of Ireland
 */
fun Location.toBritishGridItem(context: Context): CoordinatesItem? {
    return toApiLocation().toBritishGridItem()
}

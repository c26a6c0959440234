package app.coordinates

import android.content.Context
import android.location.Location
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import de.geomobile.tourinfo.R

/**
 * The names of the coordinate systems ("DD", "UTM", "CH1903", ...) as row and item titles.
 */
object CoordinateTitleFormatter {

    /** The short name of the coordinate type (raw value like "dd" or "swiss"); unknown types keep their raw value. */
    @JvmStatic
    fun format(context: Context, type: String): String = when (type) {
        CoordinatesItem.Type.DD.mRawValue -> context.getString(R.string.coordinates_dd)
        CoordinatesItem.Type.DMS.mRawValue -> context.getString(R.string.coordinates_dms)
        CoordinatesItem.Type.UTM.mRawValue -> context.getString(R.string.coordinates_utm)
        CoordinatesItem.Type.W3W.mRawValue -> context.getString(R.string.coordinates_w3w)
        "swiss" -> context.getString(R.string.coordinates_swissgrid_abbreviation)
        "osigrid" -> context.getString(R.string.coordinates_IG_abbreviation)
        "british" -> context.getString(R.string.coordinates_BNG_abbreviation)
        else -> type
    }

    /** The item's title, or the type's short name when it has none. */
    @JvmStatic
    fun format(context: Context, type: String, title: String?): String = title?.takeIf { it.isNotBlank() } ?: format(context, type)

    /** The items with the type's short name as title (an item with a title keeps it); the location is the items' point. */
    @JvmStatic
    fun format(context: Context, items: List<CoordinatesItem>?, location: ApiLocation): List<CoordinatesItem>? =
        items?.map { item -> item.newBuilder().title(format(context, item.type.mRawValue, item.title)).build() }

    @JvmStatic
    fun formatCoordinateItems(context: Context, items: List<CoordinatesItem>?, location: ApiLocation): List<CoordinatesItem>? =
        format(context, items, location)

    @JvmStatic
    fun withTitles(context: Context, items: List<CoordinatesItem>?, location: ApiLocation): List<CoordinatesItem>? =
        format(context, items, location)

    /** Lines "title value" of a text, each title replaced by the short name of the type it names. */
    @JvmStatic
    fun format(context: Context, text: String, location: Location?): String = text.lines().joinToString("\n") { line ->
        val title = line.substringBefore(' ')
        val type = listOf("dd", "dms", "utm", "w3w", "swiss", "osigrid", "british").find { it.equals(title, true) }
        if (type != null) format(context, type) + line.substring(title.length) else line
    }

    /** The groups of digits in a formatted coordinate, e.g. "2'600'000E 1'200'000N" gives 2, 600, 000, 1, 200, 000. */
    @JvmStatic
    fun parts(coordinate: String): List<String> = Regex("\\d+").findAll(coordinate).map { it.value }.toList()
}

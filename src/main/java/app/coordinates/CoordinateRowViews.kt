package app.coordinates

import android.content.Context
import android.view.View
import android.widget.RadioGroup
import app.units.CoordinateConverter
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import de.geomobile.tourinfo.R
import org.locationtech.proj4j.ProjCoordinate

/*
 * The rows of the coordinate entry, one per coordinate system. Each composes its fields into one
 * text (fields separated by spaces), parses it and gives the point as x = longitude,
 * y = latitude; a text it can't read shows the error and gives nothing.
 */

private fun CoordinateEntryRow.field(hint: String, maxLength: Int, numeric: Boolean = true) =
    CoordinateEditText(context, hint, maxLength, numeric, this)

/** Fills the row's fields in order with the numbers and words of a formatted coordinate. */
private fun CoordinateEntryRow.fill(text: String?) {
    val values = Regex("[-+]?\\d+(?:[.,]\\d+)?|[A-Za-z]+").findAll(text ?: return).map { it.value }.toMutableList()
    listOfNotNull(coordinateViewFirst, coordinateViewSecond, coordinateViewThird).forEach { group ->
        for (i in 0 until group.childCount) {
            when (val child = group.getChildAt(i)) {
                is CoordinateEditText -> child.setText(values.removeFirstOrNull().orEmpty())
                is RadioGroup -> for (j in 0 until child.childCount) {
                    val button = child.getChildAt(j) as android.widget.RadioButton
                    if (values.firstOrNull().equals(button.text.toString(), true)) { child.check(button.id); values.removeAt(0) }
                }
            }
        }
    }
}

private fun CoordinateEntryRow.numbers(coordinate: String) = coordinate.trim().split(Regex("\\s+")).map { it.replace(',', '.') }

private fun CoordinateEntryRow.fail(): ProjCoordinate? {
    showError(context.getString(R.string.coordinates_invalidcoordinate))
    return null
}

private fun CoordinateEntryRow.checked(latitude: Double, longitude: Double): ProjCoordinate? =
    if (latitude in -90.0..90.0 && longitude in -180.0..180.0 && !latitude.isNaN() && !longitude.isNaN()) ProjCoordinate(longitude, latitude).also { clearError() } else fail()

private fun CoordinateEntryRow.fromProjection(coordinate: ProjCoordinate?, projection: String): ProjCoordinate? {
    coordinate ?: return fail()
    val wgs = try { CoordinateConverter.reproject(coordinate, projection, "EPSG:4326") } catch (e: Exception) { return fail() }
    return checked(wgs.y, wgs.x)
}

class DdRowView(context: Context) : CoordinateEntryRow(context) {
    init {
        setTitle(CoordinatesItem.Type.DD)
        setCoordinatesViews(listOf(field("47.26", 12)), listOf(spacerView, field("11.39", 13)))
    }

    override fun createEntry(type: String, coordinate: String): ProjCoordinate? {
        val parts = numbers(coordinate).mapNotNull { it.toDoubleOrNull() }
        return if (parts.size == 2) checked(parts[0], parts[1]) else fail()
    }

    override fun onRowUpdated(type: String?, valid: Boolean) = fill(type)
}

class DmsRowView(context: Context) : CoordinateEntryRow(context) {
    init {
        setTitle(CoordinatesItem.Type.DMS)
        setCoordinatesViews(
            listOf(field("47", 2), spacerView, field("15", 2), spacerView, field("36", 6), spacerView, getRadioGroup(listOf("N", "S"))),
            listOf(spacerView, field("11", 3), spacerView, field("23", 2), spacerView, field("24", 6), spacerView, getRadioGroup(listOf("E", "W"))),
        )
    }

    override fun createEntry(type: String, coordinate: String): ProjCoordinate? {
        val m = Regex("(\\d+)\\s+(\\d+)\\s+([\\d.,]+)\\s*([NS])\\s+(\\d+)\\s+(\\d+)\\s+([\\d.,]+)\\s*([EW])").find(coordinate.trim()) ?: return fail()
        val v = m.groupValues
        val lat = listOf(v[1], v[2], v[3]).map { it.replace(',', '.').toDouble() }
        val lon = listOf(v[5], v[6], v[7]).map { it.replace(',', '.').toDouble() }
        if (lat[1] >= 60 || lat[2] >= 60 || lon[1] >= 60 || lon[2] >= 60) return fail()
        val point = CoordinateConverter.fromDms(lat, lon)
        return checked(if (v[4] == "S") -point.y else point.y, if (v[8] == "W") -point.x else point.x)
    }

    override fun onRowUpdated(type: String?, valid: Boolean) = fill(type)
}

class UtmRowView(context: Context) : CoordinateEntryRow(context) {
    init {
        setTitle(CoordinatesItem.Type.UTM)
        setCoordinatesViews(listOf(field("32", 2), field("T", 1, false)), listOf(spacerView, field("681000", 7)), listOf(spacerView, field("5237000", 8)))
    }

    override fun createEntry(type: String, coordinate: String): ProjCoordinate? {
        val m = Regex("(\\d{1,2})\\s*([C-HJ-NP-Xc-hj-np-x])\\s+([\\d.]+)\\s+([\\d.]+)").find(coordinate.trim()) ?: return fail()
        val zone = m.groupValues[1].toInt().takeIf { it in 1..60 } ?: return fail()
        val south = m.groupValues[2].uppercase() < "N"
        val utm = ProjCoordinate(m.groupValues[3].toDouble(), m.groupValues[4].toDouble() - if (south) 10_000_000.0 else 0.0)
        val wgs = try { CoordinateConverter.reprojectFromUtm(utm, zone, "EPSG:4326") } catch (e: Exception) { return fail() }
        return checked(wgs.y, wgs.x)
    }

    override fun onRowUpdated(type: String?, valid: Boolean) = fill(type)
}

/** British National Grid: two letters, easting and northing of up to five digits. */
class BritishRowView(context: Context) : CoordinateEntryRow(context) {
    init {
        setTitle("british")
        setCoordinatesViews(listOf(field("TQ", 2, false).apply { filters += letterInputFilter }), listOf(spacerView, field("30000", 5)), listOf(spacerView, field("80000", 5)))
    }

    override fun createEntry(type: String, coordinate: String): ProjCoordinate? {
        val p = numbers(coordinate)
        if (p.size != 3) return fail()
        return fromProjection(CoordinateConverter.parseGridReference(p[0], p[1], p[2]), "EPSG:27700")
    }

    override fun onRowUpdated(type: String?, valid: Boolean) = fill(type)
}

/** Irish Grid: one letter, easting and northing. */
class OsiGridRowView(context: Context) : CoordinateEntryRow(context) {
    init {
        setTitle("osigrid")
        setCoordinatesViews(listOf(field("O", 1, false).apply { filters += letterInputFilter }), listOf(spacerView, field("15000", 5)), listOf(spacerView, field("34000", 5)))
    }

    override fun createEntry(type: String, coordinate: String): ProjCoordinate? {
        val p = numbers(coordinate)
        if (p.size != 3) return fail()
        return fromProjection(CoordinateConverter.parseIrishGrid(p[0], p[1], p[2]), "EPSG:29903")
    }

    override fun onRowUpdated(type: String?, valid: Boolean) = fill(type)
}

/** Swiss grid (LV95): easting 2'xxx'xxx and northing 1'xxx'xxx, three digits a field. */
class SwissRowView(context: Context) : CoordinateEntryRow(context) {
    init {
        setTitle("swiss")
        setCoordinatesViews(
            listOf(getTextView("2'"), field("600", 3), getTextView("'"), field("000", 3)),
            listOf(getTextView(" 1'"), field("200", 3), getTextView("'"), field("000", 3)),
        )
    }

    override fun createEntry(type: String, coordinate: String): ProjCoordinate? {
        val p = CoordinateTitleFormatter.parts(coordinate)
        if (p.size != 6) return fail()
        return fromProjection(CoordinateConverter.parseSwissGrid(p[1], p[2], p[4], p[5]), "EPSG:2056")
    }

    override fun onRowUpdated(type: String?, valid: Boolean) {
        val p = CoordinateTitleFormatter.parts(type ?: return)
        if (p.size >= 6) fill(listOf(p[1], p[2], p[4], p[5]).joinToString(" "))
    }
}

/** what3words: three words; the words are looked up through the listener, not here. */
class W3wRowView(context: Context) : CoordinateEntryRow(context) {
    init {
        setTitle(CoordinatesItem.Type.W3W)
        setCoordinatesViews(listOf(field("index", 30, false).apply { filters += letterInputFilter }, getTextView("."), field("home", 30, false).apply { filters += letterInputFilter },
            getTextView("."), field("raft", 30, false).apply { filters += letterInputFilter }))
    }

    override fun createEntry(type: String, coordinate: String): ProjCoordinate? {
        if (!Regex("[^.\\s]+\\.[^.\\s]+\\.[^.\\s]+").matches(coordinate.trim())) return fail()
        clearError()
        listener?.onRowCleared(coordinate.trim())
        return null
    }

    override fun onRowUpdated(type: String?, valid: Boolean) = fill(type)
}

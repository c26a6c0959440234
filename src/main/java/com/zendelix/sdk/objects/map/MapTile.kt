package com.zendelix.sdk.objects.map

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import java.util.regex.Pattern
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Represents a map tile with fixed zoom level for tile based EPSG:3857 maps.
 *
 * @param x x tile coordinate
 * @param y y tile coordinate
 * @param zoom the tile zoom level
 */
public class MapTile(
    public val x: Int,
    public val y: Int,
    public val zoom: Int
) {

    /**
     * The bounding box of the tile.
     *
     * @see .centerCoordinate
     */
    public val boundingBox: BoundingBox
        get() {
            // Pixel y grows southward, so the south-west corner is the tile's bottom-left pixel at
            // row y + 1. Zoom 0, tile (0,0): (0,256) px maps to about (-85.0511, -180).
            val min = convertPixelsToMeters(
                x * TILE_SIZE.toDouble(), (y + 1) * TILE_SIZE.toDouble(), zoom, TILE_SIZE)
            val max = convertPixelsToMeters(
                (x + 1) * TILE_SIZE.toDouble(), y * TILE_SIZE.toDouble(), zoom, TILE_SIZE)
            val southWest = convertPointInMetersToLatitudeLongitude(min[0], min[1])
            val northEast = convertPointInMetersToLatitudeLongitude(max[0], max[1])
            return BoundingBox.builder()
                .southWest(southWest)
                .northEast(northEast)
                .build()
        }

    /**
     * Returns the center coordinate of the tile.
     *
     * @param tileSize the tile size in pixels
     *
     * @see .getBoundingBox
     */
    @JvmOverloads
    public fun centerCoordinate(tileSize: Int = TILE_SIZE): ApiLocation {
        // Offsets to the middle of the tile. At zoom 0 this is pixel (128,128), which maps to 0
        // meters and so to (0, 0).
        val xPixel = (x + 0.5) * tileSize
        val yPixel = (y + 0.5) * tileSize
        val meters = convertPixelsToMeters(xPixel, yPixel, zoom, tileSize)
        return convertPointInMetersToLatitudeLongitude(meters[0], meters[1])
    }

    /**
     * Halving both coordinates gives the tile that contains this one one zoom level out.
     */
    public val parent: MapTile
        get() = MapTile(x shr 1, y shr 1, zoom - 1)

    /**
     * Returns only the top-left of the four tiles that cover this one at the next zoom.
     */
    public val child: MapTile
        get() = MapTile(x shl 1, y shl 1, zoom + 1)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val mapTile = other as MapTile
        // Zoom is compared as a float here, and hashCode also hashes it as a float, so equal tiles
        // hash alike.
        return if (x != mapTile.x) false else if (y != mapTile.y) false else mapTile.zoom.toFloat().compareTo(zoom.toFloat()) == 0
    }

    override fun hashCode(): Int {
        var result = x
        result = 31 * result + y
        result = 31 * result + if (zoom.toFloat() == 0f) 0 else java.lang.Float.floatToIntBits(zoom.toFloat())
        return result
    }

    override fun toString(): String {
        return "MapTile{" +
            "x=" + x +
            ", y=" + y +
            ", zoom=" + zoom +
            '}'
    }

    public companion object {

        public const val URL_PATTERN: String = "/(\\d+)/(\\d+)/(\\d+)/t(?:@2x)?\\.(png|pbf)"

        private const val TILE_SIZE = 256
        private const val EARTH_RADIUS = 6378137.0 // earth radius in meters [WGS 84]

        private val TILE_URL_PATTERN: Pattern = Pattern.compile(URL_PATTERN)

        /**
         * Subtracting half the earth circumference (about 20037508.34 m) puts pixel 0 at the
         * western or northern edge of the projection.
         */
        private fun convertPixelsToMeters(px: Double, py: Double, zoom: Int, tileSize: Int): DoubleArray = doubleArrayOf(
            px * metersPerPixel(zoom, tileSize) - (2 * Math.PI * EARTH_RADIUS / 2),
            py * metersPerPixel(zoom, tileSize) - (2 * Math.PI * EARTH_RADIUS / 2)
        )

        /**
         * At zoom 0 with 256 px tiles this is about 156543.03 m per pixel. Each zoom level halves
         * it.
         */
        private fun metersPerPixel(zoom: Int, tileSize: Int) = 2 * Math.PI * EARTH_RADIUS / tileSize / (2.0.pow(zoom))

        /**
         * posX gives the longitude in degrees. posY gives the latitude, which is negated so that
         * it falls as pixel y grows.
         */
        private fun convertPointInMetersToLatitudeLongitude(posX: Double, posY: Double): ApiLocation {
            val oneRev = 2 * EARTH_RADIUS * Math.PI
            val lon = posX / oneRev * 360.0
            val lat = -360.0 / (2.0 * Math.PI) *
                (Math.atan(exp(posY / oneRev * 360.0 * Math.PI / 180.0)) * 2.0 - Math.PI / 2.0)
            return ApiLocation(lat, lon)
        }

        // Projects the coordinate to normalized Web Mercator values in 0..1 (latitude holds y, longitude holds x)
        private fun normalizeCoordinate(coordinate: ApiLocation): ApiLocation {
            val tx = coordinate.longitude.let { if (it > 180.0) it - 360.0 else it } / 360.0 + 0.5
            val ty = coordinate.latitude
            val ln = ln(tan(ty * (Math.PI / 2.0) / 180.0 + Math.PI / 4.0))
            val ly = 0.5 - ln / Math.PI / 2.0
            return ApiLocation(ly, tx)
        }

        /**
         * Returns a [MapTile] object calculated from the location and zoom level.
         *
         * @param location location according to WGS84
         * @param zoom the tile zoom level
         */
        @JvmStatic
        public fun from(location: ApiLocation, zoom: Int): MapTile {
            // Tile indices come from truncating. At zoom 1, (0, 0) normalizes to (0.5, 0.5) and
            // lands in tile (1,1).
            val n = (1 shl zoom).toDouble()
            val pt = normalizeCoordinate(location)
            val tx = (pt.longitude * n).toInt()
            val ty = (pt.latitude * n).toInt()
            return MapTile(tx, ty, zoom)
        }

        /**
         * Returns a [MapTile] object parsed from a tile URL with format "/{z}/{x}/{y}/t(@2x)?.(png|pbf)",
         * or null if the URL doesn't match.
         *
         * @param tileUrl the tile URL
         */
        @JvmStatic
        public fun from(tileUrl: String?): MapTile? {
            if (tileUrl == null) {
                return null
            }
            // A digit run too long for Int throws NumberFormatException here, so it is caught and
            // the method returns null.
            try {
                val m = TILE_URL_PATTERN.matcher(tileUrl)
                if (m.find() && m.groupCount() >= 4) {
                    val tx = m.group(2) ?: throw NumberFormatException("Invalid formatted tileUrl group(2)")
                    val ty = m.group(3) ?: throw NumberFormatException("Invalid formatted tileUrl group(3)")
                    val zoom = m.group(1) ?: throw NumberFormatException("Invalid formatted tileUrl group(1)")
                    return MapTile(
                        Integer.parseInt(tx),
                        Integer.parseInt(ty),
                        Integer.parseInt(zoom)
                    )
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            return null
        }
    }
}

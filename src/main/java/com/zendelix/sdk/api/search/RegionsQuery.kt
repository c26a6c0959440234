/*
 * Builds and reads the query parameters for a GET regions request: a result count and an optional
 * bounding box. The builder stores the box as four coordinates in the order south-west longitude,
 * south-west latitude, north-east longitude, north-east latitude, each rounded to three decimals.
 * The boundingBox getter parses them back in that same order. newBuilder copies an existing query
 * so it can be changed and rebuilt.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import java.math.BigDecimal
import java.math.RoundingMode

@Suppress("ClassName", "PropertyName")
class RegionsQuery private constructor(builder: Builder) : GetQuery(builder) {

    /**
     * Each rawValue is the parameter key used both when values are set and when they are read
     * back.
     */
    enum class ParameterName(val rawValue: String) {

        COUNT("count"),
        BOUNDING_BOX("bbox")

    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    val boundingBox: BoundingBox?
        get() {
            // Entries that do not parse as numbers are dropped, and the getter returns null unless
            // exactly four numbers remain; for stored values 8.5, 47.3, 8.6, 47.4 the south-west
            // corner becomes latitude 47.3, longitude 8.5.
            return getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { rawValue ->
                rawValue.toDoubleOrNull()
            }?.filterNotNull()?.let { values ->
                if (values.size == 4) {
                    BoundingBox.builder()
                        .southWest(ApiLocation(values[1], values[0]))
                        .northEast(ApiLocation(values[3], values[2]))
                        .build()
                } else null
            }
        }

    class Builder : GetQuery.GetQueryBuilder<Builder, RegionsQuery> {

        constructor() : super()

        constructor(copy: RegionsQuery) : super(copy)

        fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        // Rounds a coordinate to three decimal places for the request parameter
        private fun formatCoordinate(coordinate: Double): String {
            // For 12.34567 the result is "12.346"; the BigDecimal is built from the exact binary
            // value of the double before rounding.
            return BigDecimal(coordinate).setScale(3, RoundingMode.HALF_UP).toDouble().toString()
        }

        fun boundingBox(boundingBox: BoundingBox?): Builder {
            // A null box, or one whose isValid is not true, removes any earlier bbox value instead
            // of keeping it.
            return if (boundingBox?.isValid() == true) {
                set(ParameterName.BOUNDING_BOX.rawValue, listOf(
                    boundingBox.southWest.longitude,
                    boundingBox.southWest.latitude,
                    boundingBox.northEast.longitude,
                    boundingBox.northEast.latitude
                ), ::formatCoordinate)
            } else {
                remove(ParameterName.BOUNDING_BOX.rawValue)
            }
        }

        fun boundingBox(southWestLatitude: Double, southWestLongitude: Double, northEastLatitude: Double, northEastLongitude: Double): Builder {
            return boundingBox(ApiLocation(southWestLatitude, southWestLongitude), ApiLocation(northEastLatitude, northEastLongitude))
        }

        fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            return boundingBox(BoundingBox(southWest, northEast))
        }

        override fun build(): RegionsQuery {
            return RegionsQuery(this)
        }

        override fun self(): Builder {
            return this
        }

    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }

    }

}

package com.zendelix.sdk.api.map

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Filters for the map endpoints:
 *  * [MapModule.loadAlerts]
 *  * [MapModule.loadAlertsIds]
 *  * [MapModule.loadDradeZoIds]
 *  * [MapModule.loadAudioGuides]
 *  * [MapModule.loadImageSnippets]
 *  * [MapModule.loadInteractiveElementIds]
 *  * [MapModule.loadInteractiveElementSnippets]
 *  * [MapModule.loadWebcamSnippets]
 */
public class MapQuery private constructor(builder: Builder) :
    GetQuery(builder),
    IdBlockQuery<MapQuery> {

    /**
     * Builder for new [MapQuery] instances.
     */
    public class Builder : GetQueryBuilder<Builder, MapQuery> {

        public constructor() : super()
        public constructor(other: MapQuery) : super(other)

        public override fun build(): MapQuery {
            // The query is built first so the check reads the stored parameter back. A box
            // rejected by boundingBox(), or text that doesn't parse to four numbers, also fails
            // here.
            val mapQuery = MapQuery(this)

            if (mapQuery.boundingBox == null) {
                throw IllegalArgumentException("BoundingBox is mandatory, must not create a query without boundingBox")
            }

            return mapQuery
        }

        public override fun self(): Builder {
            return this
        }

        /**
         * Filter the returned data by [boundingBox]; an invalid or missing box removes the filter.
         */
        public fun boundingBox(boundingBox: BoundingBox?): Builder {
            // The values are stored longitude first: southWest lon, lat, then northEast lon, lat.
            // For example, SW (lat 47.0, lon 10.0) and NE (lat 47.5, lon 11.0) give [10.0, 47.0,
            // 11.0, 47.5].
            return if (boundingBox != null && boundingBox.isValid) {
                set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        boundingBox.southWest.longitude,
                        boundingBox.southWest.latitude,
                        boundingBox.northEast.longitude,
                        boundingBox.northEast.latitude
                    )
                ) { it.toString() }
            } else {
                set(ParameterName.BOUNDING_BOX.rawValue, null as Collection<Double>?, null)
            }
        }

        /**
         * Filter the returned data by [southWest] and [northEast] locations.
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            return boundingBox(BoundingBox(southWest, northEast))
        }

        /**
         * Filter the returned data by coordinates of south-west and north-east boundaries.
         */
        public fun boundingBox(
            southWestLatitude: Double,
            southWestLongitude: Double,
            northEastLatitude: Double,
            northEastLongitude: Double
        ): Builder {
            // This overload takes latitude before longitude, the reverse of the stored parameter
            // order.
            return boundingBox(
                ApiLocation(southWestLatitude, southWestLongitude),
                ApiLocation(northEastLatitude, northEastLongitude)
            )
        }

        /**
         * Defines how many elements will be returned.
         */
        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Defines which layer will be returned.
         */
        public fun layer(layer: String): Builder {
            return set(ParameterName.LAYER.rawValue, layer)
        }

        /**
         * Defines the position of the first element within the result set, essentially the offset.
         * Used in combination with [count] to support paging through larger result sets.
         */
        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

    }

    /**
     * Defines all available query parameters for the map endpoints.
     */
    public enum class ParameterName constructor(public val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox"),
        LAYER("layer"),
    }

    /**
     * The bounding box, or null if the parameter does not hold exactly four numbers.
     */
    public val boundingBox: BoundingBox?
        get() {
            // Entries that don't parse as a double are dropped rather than failing. A missing
            // parameter yields an empty list.
            val mapBoundingBoxParam = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) {
                try {
                    it.toDouble()
                } catch (ex: NumberFormatException) {
                    null
                }
            }?.filterNotNull() ?: emptyList()

            // Anything other than exactly four parsed numbers gives null. Indices 1 and 0 are
            // swapped back because ApiLocation takes latitude first.
            return if (mapBoundingBoxParam.size == 4) {
                BoundingBox.builder()
                    .southWest(
                        ApiLocation(
                            mapBoundingBoxParam[1],
                            mapBoundingBoxParam[0]
                        )
                    )
                    .northEast(
                        ApiLocation(
                            mapBoundingBoxParam[3],
                            mapBoundingBoxParam[2]
                        )
                    )
                    .build()
            } else {
                null
            }
        }

    /**
     * The maximum number of returned data.
     */
    public override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * The layer.
     */
    public val layer: String?
        get() = getStringValue(ParameterName.LAYER.rawValue)

    /**
     * The start index in the result set. Used together with [count].
     */
    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    public override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * The copy keeps every other filter, including the bounding box, so build() passes. Only the
     * block position changes: count 50 with startIndex 100 is the third block of 50.
     */
    public override fun newBlockQuery(count: Int, startIndex: Int): MapQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }

    }

}

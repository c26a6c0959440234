/*
 * Describes a suggestion request in the same way SearchQuery describes a search. Builder stores
 * each option under a ParameterName raw key through the inherited set and remove, build() wraps
 * the builder in a SuggestQuery, and the getters decode the same keys. A position can be given as
 * a point (lat and lng, plus radius) or as a bounding box encoded as four longitude-latitude
 * numbers. There is no paging hook here; newBuilder() only seeds a builder from an existing query
 * so it can be modified.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.Suggestion

/**
 * Custom [GetQuery] for search suggestions.
 *
 * @see Builder
 */
public class SuggestQuery private constructor(builder: Builder) : GetQuery(builder) {

    /**
     * The raw values are the keys shared by setters and getters. Latitude and longitude use
     * separate keys, so location() writes two parameters.
     */
    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        LATITUDE("lat"),
        LONGITUDE("lng"),
        RADIUS("radius"),
        REGION_DELTA("regionDelta"),
        LOCATION_BOUNDING_BOX("locationBbox"),
        ;
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, SuggestQuery> {

        public constructor()

        public constructor(copy: SuggestQuery) : super(copy)

        public fun query(query: String?): Builder =
            set(ParameterName.QUERY.rawValue, query)

        /**
         * Each type is written via its mRawValue, and the types getter maps the values back with
         * Suggestion.Type.from.
         */
        public fun types(types: Set<Suggestion.Type>?): Builder =
            set(ParameterName.TYPE.rawValue, types) { it.mRawValue }

        public fun types(vararg types: Suggestion.Type?): Builder =
            types(types.filterNotNull().toSet())

        public fun type(type: Suggestion.Type?): Builder = types(setOfNotNull(type))

        public fun latitude(latitude: Double): Builder =
            set(ParameterName.LATITUDE.rawValue, latitude)

        public fun longitude(longitude: Double): Builder =
            set(ParameterName.LONGITUDE.rawValue, longitude)

        /**
         * Sets latitude first, then returns the result of the longitude call so the builder can
         * still be chained.
         */
        public fun location(lat: Double, lng: Double): Builder {
            latitude(lat)
            return longitude(lng)
        }

        public fun radius(radius: Int): Builder =
            set(ParameterName.RADIUS.rawValue, radius)

        public fun regionDelta(regionDelta: Int): Builder =
            set(ParameterName.REGION_DELTA.rawValue, regionDelta)

        public fun count(count: Int): Builder =
            set(ParameterName.COUNT.rawValue, count)

        /**
         * Specifies the search area.
         */
        public fun locationBoundingBox(
            southWestLatitude: Double,
            southWestLongitude: Double,
            northEastLatitude: Double,
            northEastLongitude: Double
        ): Builder =
            locationBoundingBox(ApiLocation(southWestLatitude, southWestLongitude), ApiLocation(northEastLatitude, northEastLongitude))

        /**
         * Specifies the search area.
         */
        public fun locationBoundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder =
            locationBoundingBox(BoundingBox(southWest, northEast))

        /**
         * Specifies the search area.
         */
        public fun locationBoundingBox(box: BoundingBox?): Builder =
            if (box != null && box.isValid) {
                // Uses the same longitude-first order as SearchQuery. For example, south-west (lat
                // 47.0, lng 11.0) and north-east (lat 48.0, lng 12.0) are stored as 11.0, 47.0,
                // 12.0, 48.0.
                val parameterValue: List<Double> = listOf(
                    box.southWest.longitude,
                    box.southWest.latitude,
                    box.northEast.longitude,
                    box.northEast.latitude
                )
                set(ParameterName.LOCATION_BOUNDING_BOX.rawValue, parameterValue) { it.toString() }
            } else {
                // A null box, or one whose isValid is false, removes the key instead of keeping an
                // older area.
                remove(ParameterName.LOCATION_BOUNDING_BOX.rawValue)
            }

        override fun self(): Builder = this

        override fun build(): SuggestQuery = SuggestQuery(this)

    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    /**
     * Strings that Suggestion.Type.from cannot match become null and are filtered out, so the
     * result holds only recognised types.
     */
    public val types: Set<Suggestion.Type>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { Suggestion.Type.from(it) }?.filterNotNull()?.toSet()

    /**
     * The value returned when the key is absent comes from getDoubleValue; the same applies to
     * getIntValue in the Int getters below.
     */
    public val latitude: Double
        get() = getDoubleValue(ParameterName.LATITUDE.rawValue)

    public val longitude: Double
        get() = getDoubleValue(ParameterName.LONGITUDE.rawValue)

    public val radius: Int
        get() = getIntValue(ParameterName.RADIUS.rawValue)

    public val regionDelta: Int
        get() = getIntValue(ParameterName.REGION_DELTA.rawValue)

    public val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val locationBoundingBox: BoundingBox?
        get() {
            // Unparsable entries are dropped first, and exactly four numbers must then remain or
            // the getter returns null.
            val bbox = getTypedValues(ParameterName.LOCATION_BOUNDING_BOX.rawValue) { it.toDoubleOrNull() }
                ?.filterNotNull()
                ?: return null

            if (bbox.size != 4) {
                return null
            }

            // Positions follow the write order in locationBoundingBox, with longitude before
            // latitude for each corner.
            val southWestLongitude = bbox[0]
            val southWestLatitude = bbox[1]
            val northEastLongitude = bbox[2]
            val northEastLatitude = bbox[3]

            return BoundingBox.builder()
                .southWest(ApiLocation(southWestLatitude, southWestLongitude))
                .northEast(ApiLocation(northEastLatitude, northEastLongitude))
                .build()
        }

}

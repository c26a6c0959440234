/*
 * Builds and reads the parameter map of a search request. Builder writes each option under the raw
 * name of a ParameterName entry through the inherited set and remove calls, and build() wraps the
 * builder in a SearchQuery. The SearchQuery getters then parse the same keys back into typed
 * values, so the enum constants are the shared key vocabulary for both sides. newBuilder() and
 * newBlockQuery() let a built query be re-issued for another page of results by changing only
 * count and startIndex. Bounding boxes travel as four numbers in longitude-latitude order and are
 * rebuilt into a BoundingBox on read.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Custom [GetQuery] for search queries.
 *
 * @see Builder
 */
public class SearchQuery private constructor(builder: Builder) :
        GetQuery(builder),
        IdBlockQuery<SearchQuery> {

    /**
     * Each rawValue is the exact key written by a setter and read by the matching getter.
     * dropUnknown keeps only keys listed here, so any new parameter needs an entry here to survive
     * that call.
     */
    public enum class ParameterName(public val rawValue: String) {
        /**
         * Search type(s) to search for, for more details f. ex. see [SearchQuery.types].
         */
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        START_INDEX("startIndex"),
        REGIONS("regions"),
        BOUNDING_BOX("bbox"),
        SUGGEST_TYPE("suggestType"),
        ONLY_TOP("onlyTop"),
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus"),
    }

    /**
     * This enum is used in [Builder.suggestType].
     */
    public enum class SuggestType(public val rawValue: String) {
        CATEGORY("category"),
        CONTENT_TYPE("contentType"),
        ;

        public companion object {

            @JvmStatic
            public fun from(rawValue: String): SuggestType? {
                // Linear scan over the constants: a string that matches no rawValue exactly,
                // including one with different casing, yields null rather than throwing.
                return values().firstOrNull { it.rawValue == rawValue }
            }

        }
    }

    /**
     * Setters delegate to the inherited set and remove with a ParameterName key, so those key
     * strings must match the ones read by SearchQuery's getters.
     */
    public class Builder : GetQuery.GetQueryBuilder<Builder, SearchQuery> {

        public constructor()

        /**
         * Seeds the builder from an existing query through the superclass constructor;
         * newBuilder() relies on this to derive modified copies.
         */
        public constructor(other: SearchQuery) : super(other)

        public fun query(query: String?): Builder =
            set(ParameterName.QUERY.rawValue, query)

        /**
         * Search type(s) to search for.
         */
        public fun types(types: Set<SearchType>?): Builder =
            set(ParameterName.TYPE.rawValue, types) { it.mRawValue }

        /**
         * Search type(s) to search for.
         */
        public fun types(vararg types: SearchType?): Builder =
            types(types.filterNotNull().toSet())

        /**
         * Search type to search for.
         */
        public fun type(type: SearchType?): Builder = types(setOfNotNull(type))

        /**
         * Number of search results to return.
         */
        public fun count(count: Int): Builder =
            set(ParameterName.COUNT.rawValue, count)

        /**
         * Start offset of a particular Result Page.
         */
        public fun startIndex(startIndex: Int): Builder =
            set(ParameterName.START_INDEX.rawValue, startIndex)

        public fun regions(regionIds: Set<String?>?): Builder =
            set(ParameterName.REGIONS.rawValue, regionIds)

        /**
         * Null entries are dropped and duplicates collapse in toSet, so regions(null, "a", "a")
         * stores just "a".
         */
        public fun regions(vararg regionIds: String?): Builder =
            regions(regionIds.filterNotNull().toSet())

        /**
         * A null id leads to an empty set being passed on, not to a null value.
         */
        public fun region(regionId: String?): Builder =
            regions(setOfNotNull(regionId))

        /**
         * Specifies the search area.
         */
        public fun boundingBox(
            southWestLatitude: Double,
            southWestLongitude: Double,
            northEastLatitude: Double,
            northEastLongitude: Double
        ): Builder =
            boundingBox(ApiLocation(southWestLatitude, southWestLongitude), ApiLocation(northEastLatitude, northEastLongitude))

        /**
         * Specifies the search area.
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder =
            boundingBox(BoundingBox(southWest, northEast))

        /**
         * Specifies the search area.
         */
        public fun boundingBox(box: BoundingBox?): Builder =
            if (box != null && box.isValid) {
                // Stored as south-west longitude, south-west latitude, north-east longitude,
                // north-east latitude. For example, south-west (lat 47.0, lng 11.0) and north-east
                // (lat 48.0, lng 12.0) become 11.0, 47.0, 12.0, 48.0, each written via toString.
                // The boundingBox getter reads the values back in this same order.
                val parameterValue: List<Double> = listOf(
                    box.southWest.longitude,
                    box.southWest.latitude,
                    box.northEast.longitude,
                    box.northEast.latitude
                )
                set(ParameterName.BOUNDING_BOX.rawValue, parameterValue) { it.toString() }
            } else {
                // A null box, or one whose isValid is false, clears any previously set area
                // instead of leaving an old value in place.
                remove(ParameterName.BOUNDING_BOX.rawValue)
            }

        /**
         * Stores the enum's raw string; a null argument passes null to set.
         */
        public fun suggestType(suggestType: SuggestType?): Builder =
            set(ParameterName.SUGGEST_TYPE.rawValue, suggestType?.rawValue)

        public fun onlyTop(onlyTop: Boolean): Builder =
            set(ParameterName.ONLY_TOP.rawValue, onlyTop)

        /**
         * Null entries inside the given set are passed through unchanged; only the vararg and
         * single-value overloads filter nulls.
         */
        public fun fullyTranslatedLanguages(languageCodes: Set<String?>?): Builder =
            set(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue, languageCodes)

        public fun fullyTranslatedLanguages(vararg languageCodes: String?): Builder =
            fullyTranslatedLanguages(languageCodes.filterNotNull().toSet())

        public fun fullyTranslatedLanguage(languageCode: String?): Builder =
            fullyTranslatedLanguages(setOfNotNull(languageCode))

        override fun self(): Builder = this

        override fun build(): SearchQuery = SearchQuery(this)

        public fun dropUnknown(): Builder =
            apply {
                // Removes all parameters that are not search parameters, keeping the previously removed set
                val currentlyRemovedParameters = mRemovedParameters?.toMutableSet() ?: mutableSetOf()

                // The keys allowed to survive are exactly the raw values of the ParameterName
                // constants.
                ParameterName.values()
                    .map { it.rawValue }
                    .toSet()
                    .let { this.removeExcept(it) }

                // Overwrites whatever removeExcept wrote into mRemovedParameters with the snapshot
                // taken before it, so this call leaves that set exactly as it was.
                mRemovedParameters = currentlyRemovedParameters
            }

    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Carries over every parameter of this query and overrides only the paging pair. For example,
     * count 20 and startIndex 40 give the same search starting at offset 40.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): SearchQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    public val types: Set<SearchType>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { SearchType.from(it) }

    /**
     * Overrides the count member required by IdBlockQuery; newBlockQuery writes the value that is
     * read here.
     */
    override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    public val regions: Set<String>?
        get() = getStringValuesSet(FilterQuery.ParameterName.REGIONS.mRawValue)

    public val boundingBox: BoundingBox?
        get() {
            // Entries that fail to parse as Double are dropped before the size check, so a box is
            // built only when exactly four numeric entries remain.
            val bbox = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { it.toDoubleOrNull() }
                ?.filterNotNull()
                ?: return null

            // Any other number of values yields null rather than a partial box.
            if (bbox.size != 4) {
                return null
            }

            // These indices mirror the write order in Builder.boundingBox, with longitude before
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

    public val suggestType: SuggestType?
        get() = getStringValue(ParameterName.SUGGEST_TYPE.rawValue)?.let { SuggestType.from(it) }

    /**
     * Defaults to false when the parameter is absent.
     */
    public val onlyTop: Boolean
        get() = getBoolean(ParameterName.ONLY_TOP.rawValue, false)

    public val fullyTranslatedLanguages: Set<String>?
        get() = getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue)

}

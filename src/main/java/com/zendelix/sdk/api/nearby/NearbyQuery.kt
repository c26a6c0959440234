package com.zendelix.sdk.api.nearby

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery
import com.zendelix.sdk.utils.CollectionUtils

/**
 * Building with a null id throws IllegalArgumentException, so every instance has an id.
 */
public class NearbyQuery(builder: Builder) : GetQuery(builder), IdBlockQuery<NearbyQuery> {

    /**
     * The unique id of the ooi to search nearby.
     */
    public val id: String = builder.id
        ?: throw IllegalArgumentException("id must not be null")

    /**
     * List of category ids, joined with commas in the request path.
     */
    public val categories: List<String> = CollectionUtils.safeCopy(builder.categories)

    /**
     * The [OoiType] of the object specified with the [id] parameter.
     */
    public val type: OoiType = builder.type

    /**
     * Number of nearby objects to return.
     */
    override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * Index of the first returned object.
     */
    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Creates a new [Builder] to build a query.
     */
    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Only count and startIndex change. The id, type, categories, bbox and any other parameters
     * carry over through newBuilder. For example, blockCount 50 and startIndex 100 give count=50
     * and startIndex=100.
     */
    override fun newBlockQuery(blockCount: Int, startIndex: Int): NearbyQuery {
        return newBuilder()
            .count(blockCount)
            .startIndex(startIndex)
            .build()
    }

    public class Builder : GetQueryBuilder<Builder, NearbyQuery> {

        public constructor()

        /**
         * Used by newBuilder, so a derived query keeps the id, categories and type along with the
         * inherited parameters.
         */
        internal constructor(query: NearbyQuery) : super(query) {
            id = query.id
            categories = CollectionUtils.safeCopy(query.categories)
            type = query.type
        }

        var id: String? = null
        var categories: List<String> = listOf()
        /**
         * The type is part of the request path, so it has to match the type of the object behind
         * id. It defaults to POI.
         */
        var type: OoiType = OoiType.POI

        /**
         * Sets the maximum number of objects to return.
         */
        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Sets the index of the first object to return.
         */
        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        /**
         * Sets the id of the object to search nearby.
         */
        public fun id(id: String?): Builder {
            this.id = id
            return this
        }

        /**
         * Sets the categories to filter for.
         */
        public fun categories(categories: List<String>): Builder {
            this.categories = categories
            return this
        }

        /**
         * Sets the [OoiType] to filter for.
         */
        public fun type(type: OoiType): Builder {
            this.type = type
            return this
        }

        /**
         * Sets the [BoundingBox] to search the nearby objects in.
         */
        public fun bbox(bbox: BoundingBox?): Builder {
            // A null or invalid box removes any bbox set earlier rather than leaving a stale one.
            // Values go in the order south-west longitude, latitude, then north-east longitude,
            // latitude, each converted with toString.
            return bbox
                ?.takeIf { it.isValid }
                ?.let { box ->
                    set(ParameterName.BOUNDING_BOX.rawValue, listOf(box.southWest.longitude, box.southWest.latitude, box.northEast.longitude, box.northEast.latitude)) { d -> d.toString() }
                }
                ?: remove(ParameterName.BOUNDING_BOX.rawValue)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): NearbyQuery {
            return NearbyQuery(builder = this)
        }
    }

    public companion object {

        /**
         * Creates a new [Builder] to build a query.
         */
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }

    internal enum class ParameterName constructor(val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox"),
        DISPLAY("display"),
        CATEGORIES("categories");
    }
}

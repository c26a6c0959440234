package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Construction throws IllegalArgumentException when id or ownerType is still null. Both are plain
 * builder fields, not query parameters, so they are checked here rather than read back with
 * getStringValue.
 */
public abstract class ContentQuery(builder: ContentQueryBuilder<*, out ContentQuery>) :
    GetQuery(builder), IdBlockQuery<ContentQuery> {

    /**
     * Id of the content's owner.
     */
    public val id: String = requireNotNull(builder.id) { "id must not be null" }

    /**
     * Type of the content owner, e.g. [OoiType.USER] or [OoiType.ORGANIZATION].
     */
    public val ownerType: OoiType = requireNotNull(builder.ownerType) { "ownerType must not be null" }

    /**
     * The content type, set by the concrete builder.
     */
    public val type: OoiType get() = OoiType.from(getStringValue(ParameterName.TYPE.rawValue))

    /**
     * @see ContentQueryBuilder.count
     */
    override val count: Int get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * @see ContentQueryBuilder.startIndex
     */
    public val startIndex: Int get() = getIntValue(ParameterName.START_INDEX.rawValue)

    public abstract override fun newBuilder(): ContentQueryBuilder<*, out ContentQuery>

    /**
     * Each concrete query implements this as action.handle(this), so the overload for its own
     * class is chosen at compile time.
     */
    public abstract fun apply(action: ContentQueryAction)

    /**
     * Subclasses repeat this body so that their result carries their own concrete type.
     */
    override fun newBlockQuery(count: Int, startIndex: Int) =
        newBuilder().count(count).startIndex(startIndex).build()

    public enum class ParameterName(public val rawValue: String) {

        TYPE("type"),

        COUNT("count"),

        START_INDEX("startIndex");

    }

    /**
     * T is the concrete builder type. self() lets the shared setters below return T for chaining.
     */
    public abstract class ContentQueryBuilder<T : ContentQueryBuilder<T, V>, V : ContentQuery> : GetQueryBuilder<T, V> {

        public constructor() : super()

        /**
         * id and ownerType are stored outside the parameter set, so they are copied here
         * explicitly.
         */
        public constructor(query: V) : super(query) {
            id = query.id
            ownerType = query.ownerType
        }

        /**
         * This stays null until it is set. Passing null to id() is accepted here but fails later
         * in build().
         */
        public var id: String? = null

        public var ownerType: OoiType? = null

        public abstract override fun self(): T

        public abstract override fun build(): V

        /**
         * Targets the content for a specific owner, referenced by its [id].
         */
        public fun id(id: String?): T {
            this.id = id
            return self()
        }

        /**
         * Specifies the kind of content's owner, e.g. [OoiType.USER] or [OoiType.ORGANIZATION].
         */
        public fun ownerType(ownerType: OoiType?): T {
            this.ownerType = ownerType
            return self()
        }

        /**
         * The maximum number of results to return.
         */
        public fun count(count: Int): T = set(ParameterName.COUNT.rawValue, count)

        /**
         * The start index of the results to return.
         */
        public fun startIndex(startIndex: Int): T = set(ParameterName.START_INDEX.rawValue, startIndex)

    }

}

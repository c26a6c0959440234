/*
 * Declares routing calls. Routes come from a list of sources plus a query, elevations for one
 * location or a list, and a category tree per content type, each with an overload that takes
 * caching options. @JvmSuppressWildcards on the interface keeps the List parameters free of
 * wildcards for Java callers. RoutingSource converts to and from its raw string for JSON, and the
 * companion holds a ready-made default routing.
 */
package com.zendelix.sdk.modules

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.Routing
import com.zendelix.sdk.objects.category.RoutingSpeed
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.routing.RoutingAnswer

/** Routes between points, elevations and the routing category trees. */
@JvmSuppressWildcards
public interface RoutingModule : BaseModule {
    public fun loadRoutes(sources: List<RoutingSource>, query: RoutingQuery): BaseRequest<RoutingAnswer>
    public fun loadRoutes(sources: List<RoutingSource>, query: RoutingQuery, cachingOptions: CachingOptions?): BaseRequest<RoutingAnswer>
    public fun loadElevation(locations: List<ApiLocation>): BaseRequest<List<ApiLocation>>
    public fun loadElevation(locations: List<ApiLocation>, cachingOptions: CachingOptions?): BaseRequest<List<ApiLocation>>
    /**
     * The single-location form answers with one location, where the list form answers with a list.
     */
    public fun loadElevation(location: ApiLocation): BaseRequest<ApiLocation>
    public fun loadElevation(location: ApiLocation, cachingOptions: CachingOptions?): BaseRequest<ApiLocation>
    public fun loadTree(ooiType: OoiType): BaseRequest<CategoryTree>
    public fun loadTree(ooiType: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>

    /** A routing graph, named by its path segment on the routing server. */
    public enum class RoutingSource(@get:JsonValue @JvmField public val mRawValue: String) {
        // JSON writes each constant as its raw value through the @JsonValue getter, so OSM becomes
        // "osm".
        OSM("osm"),
        OAC("oac");

        public companion object {
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): RoutingSource? = entries.firstOrNull { it.mRawValue == rawValue }
        }
    }

    /**
     * DEFAULT_ROUTING is built once, when the companion is initialized, with category "hiking" at
     * RoutingSpeed.DEFAULT.
     */
    public companion object {
        /** Used where a category tree gives no routing. */
        @JvmField
        public val DEFAULT_ROUTING: Routing = Routing.builder().categoryName("hiking").speed(RoutingSpeed.DEFAULT).build()
    }
}

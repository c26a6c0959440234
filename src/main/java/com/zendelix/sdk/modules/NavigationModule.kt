package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/**
 * The route can be given either as a GeoJson object or by its ID. Both forms take a
 * NavigationQuery and have an overload with CachingOptions. availableOfflineNavigation takes only
 * a route ID and has no caching overload.
 */
public interface NavigationModule : BaseModule {

    /**
     * Load a [GeoJsonFeatureCollection] of navigation features for navigation
     * along a route.
     *
     * @param geoJson The route to navigate along.
     * @param query The query parameters.
     */
    public fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Load a [GeoJsonFeatureCollection] of navigation features for navigation
     * along a route.
     *
     * @param geoJson The route to navigate along.
     * @param query The query parameters.
     * @param cachingOptions The caching options to use.
     */
    public fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Load a [GeoJsonFeatureCollection] of navigation features for navigation
     * along a route.
     *
     * @param id The ID to the route to navigate along.
     * @param query The query parameters.
     */
    public fun loadNavigationGeoJson(
        id: String,
        query: NavigationQuery
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Load a [GeoJsonFeatureCollection] of navigation features for navigation
     * along a route.
     *
     * @param id The ID to the route to navigate along.
     * @param query The query parameters.
     * @param cachingOptions The caching options to use.
     */
    public fun loadNavigationGeoJson(
        id: String,
        query: NavigationQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Checks if navigation data is available offline for a given route ID with a certain profile, speed and source.
     */
    public fun availableOfflineNavigation(id: String): BaseRequest<NavigationModule.AvailableOfflineNavigation?>

    /**
     * This is the answer of availableOfflineNavigation. Only id is non-null. profile, speed and
     * sources can each be null independently, so check each one before use. sources reuses the
     * RoutingModule.RoutingSource values.
     */
    public data class AvailableOfflineNavigation(
        val id: String,
        val profile: String?,
        val speed: Double?,
        val sources: Set<RoutingModule.RoutingSource>?
    )

    /**
     * Inside this interface, DataSource names the nested type itself. Only the ID-based route form
     * is covered, and CachingOptions is required.
     */
    public interface DataSource {

        public fun loadNavigationGeoJson(dataSource: NavigationModule.DataSource?, id: String, query: NavigationQuery, cachingOptions: CachingOptions?): BaseRequest<GeoJsonFeatureCollection>?
    }
}

/*
 * Each load method builds a GET on `platform/<kind>` through platform(). list() then deserializes
 * the JSON array into List<T> with the given caching options. Callers that take no options get
 * null. convertCoordinate forces DONT_CACHE, and lookupKnowledgePageSnippet narrows its list to a
 * single snippet. iconFontIconUrl sends nothing and returns only a URL string.
 */
package com.zendelix.sdk.api.platformdata

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.modules.PlatformDataModuleX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.platformdata.CoordinateGrid
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.UriBuilder

/**
 * Platform data under `platform/<kind>` of the project path, as JSON arrays; icon font icons under
 * `iconfont` of the non-project path.
 */
internal class PlatformDataApiX(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), PlatformDataModuleX {

    /**
     * 24 * 3600 = 86400 as maxStale, with the UPDATE_BACKGROUND policy. The options are built
     * fresh on each read.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().maxStale(24 * 3600).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build()

    /**
     * For example, platform("poles") gives the base path plus platform/poles.
     */
    private fun platform(kind: String): UriBuilder = getBaseUriBuilder().appendPath("platform").appendPath(kind)

    /**
     * Passes the caching options on unchanged, null included.
     */
    private fun <T> list(uriBuilder: UriBuilder, type: TypeReference<List<T>>, options: CachingOptions?): BaseRequest<List<T>> =
        createBaseRequest(createHttpGet(uriBuilder), type, options)

    /**
     * The query's parameters are added to the `iconfont` path. The result is null when build
     * returns null.
     */
    override fun iconFontIconUrl(query: IconFontIconQuery): String? =
        query.appendAsParams(getBaseUriBuilder(false).appendPath("iconfont")).build()?.toString()

    override fun loadWaypointIcons(): BaseRequest<List<WaypointIcon>> = loadWaypointIcons(null)

    override fun loadWaypointIcons(cachingOptions: CachingOptions?): BaseRequest<List<WaypointIcon>> =
        list(platform("waypointIcons"), object : TypeReference<List<WaypointIcon>>() {}, cachingOptions)

    /**
     * Latitude and longitude are written with Double.toString, so 47.5 becomes "47.5". The fixed
     * DONT_CACHE options ignore any default.
     */
    override fun convertCoordinate(location: ApiLocation): BaseRequest<List<CoordinatesItem>> =
        list(platform("coordinates")
            .appendQueryParameter("lat", location.latitude.toString())
            .appendQueryParameter("lng", location.longitude.toString()),
            object : TypeReference<List<CoordinatesItem>>() {},
            CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build())

    override fun loadCoordinateGrids(): BaseRequest<List<CoordinateGrid>> =
        list(platform("coordinateGrids"), object : TypeReference<List<CoordinateGrid>>() {}, null)

    /**
     * These five kinds differ only in the path segment passed to objects().
     */
    override fun loadImageLicenses(): BaseRequest<List<PlatformDataObject>> = objects("imageLicenses")
    override fun loadPoles(): BaseRequest<List<PlatformDataObject>> = objects("poles")
    override fun loadMountings(): BaseRequest<List<PlatformDataObject>> = objects("mountings")
    override fun loadFootings(): BaseRequest<List<PlatformDataObject>> = objects("footings")
    override fun loadReachabilities(): BaseRequest<List<PlatformDataObject>> = objects("reachabilities")

    private fun objects(kind: String): BaseRequest<List<PlatformDataObject>> =
        list(platform(kind), object : TypeReference<List<PlatformDataObject>>() {}, null)

    override fun loadTeamActivityDurations(cachingOptions: CachingOptions?): BaseRequest<List<TeamActivityDuration>> =
        list(platform("teamActivityDurations"), object : TypeReference<List<TeamActivityDuration>>() {}, cachingOptions)

    override fun loadFlightVideoAudios(cachingOptions: CachingOptions?): BaseRequest<List<MediaValue>> =
        list(platform("flightVideoAudios"), object : TypeReference<List<MediaValue>>() {}, cachingOptions)

    /**
     * The category is appended as given, even when null. loadTags uses the same form with its own
     * path.
     */
    override fun loadResolvableViews(category: String?): BaseRequest<List<ResolvableView>> =
        list(platform("resolvableViews").appendQueryParameter("category", category), object : TypeReference<List<ResolvableView>>() {}, null)

    override fun loadTags(category: String?): BaseRequest<List<TagGroup>> =
        list(platform("tags").appendQueryParameter("category", category), object : TypeReference<List<TagGroup>>() {}, null)

    /**
     * The endpoint answers with a list. createSingleResultRequest reduces it to one snippet, and
     * the return type allows null.
     */
    override fun lookupKnowledgePageSnippet(pageName: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePageSnippet?> =
        RequestFactory.createSingleResultRequest(
            list(platform("knowledgePages").appendQueryParameter("name", pageName), object : TypeReference<List<KnowledgePageSnippet>>() {}, cachingOptions))
}

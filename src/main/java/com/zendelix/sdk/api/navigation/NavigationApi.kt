/*
 * Builds and sends navigation requests that return a GeoJSON feature collection, either for a
 * route id or for a GeoJSON body the caller supplies. Every HTTP request starts from
 * mapUriBuilder, which picks a random host on each access; NavigationQuery then adds its
 * parameters. For id lookups, an optional external data source is tried first, and the remote path
 * serves as the fallback. A separate path reads offline metadata for an id from the repository
 * manager.
 */
package com.zendelix.sdk.api.navigation

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import java.util.Locale
import java.util.Random

/**
 * externalDataSource may be null; in that case every id-based load goes straight to
 * remoteDataSource.
 */
internal class NavigationApi @JvmOverloads constructor(
    oa: OAX,
    configuration: Configuration,
    private val externalDataSource: NavigationModule.DataSource? = null
) : BaseApiX(oa, configuration), NavigationModule {

    private val random: Random = Random()

    private val remoteDataSource = RemoteDataSource()

    /**
     * Being a getter, this returns a fresh builder with a freshly chosen host each time, so
     * callers can append to it without affecting other requests.
     */
    private val mapUriBuilder: UriBuilder
        get() = UriBuilder()
            .scheme("https")
            .authority(authority)
            .appendPath("map")
            .appendPath("v4")
            .appendPath("navigation")
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("languageCode", configuration.locale.language)
            .appendQueryParameter("proj", configuration.projectId)

    // Picks one of several numbered hosts at random
    private val authority: String
        get() {
            // nextInt(4) yields 0 to 3, which is substituted for the %d in AUTHORITY_TEMPLATE.
            val random = random.nextInt(4)
            return String.format(Locale.ENGLISH, AUTHORITY_TEMPLATE, random)
        }

    /**
     * The token parameter is added only when a token is given; query parameters are appended after
     * id and token, and the request is sent as a POST.
     */
    internal fun createNavigationGeoJsonRequest(id: String, token: String?, query: NavigationQuery): Request {
        val builder = mapUriBuilder
            .appendQueryParameter("id", id)
            .run { if (token != null) appendQueryParameter("token", token) else this }
        val uriBuilder = query.appendAsParams(builder)
        return createHttpPost(uriBuilder)
    }

    /**
     * The serialized GeoJSON is sent as the POST body rather than as a query parameter.
     */
    private fun createNavigationGeoJsonRequest(geoJson: String, query: NavigationQuery): Request {
        val uriBuilder = query.appendAsParams(mapUriBuilder)
        return createHttpPost(uriBuilder, geoJson)
    }

    /**
     * Resolves to null when no offline blob is stored under this id with the "navigation" key.
     */
    override fun availableOfflineNavigation(id: String): BaseRequest<NavigationModule.AvailableOfflineNavigation?> {
        val repositoryManager = RepositoryManager.instance(getOAX().context)
        val offlineDataRequest = repositoryManager.offline.getBlob(id, "navigation")
        return offlineDataRequest
            .transform {
                it ?: return@transform null
                // A missing, zero or negative speed becomes null.
                val speed = it.metadata["speed"]?.asDouble()?.let { speed -> speed.takeIf { it > 0.0 } }
                val sourcesNode = it.metadata["sources"]
                val reader = ObjectMappers.getSharedValidatingMapper()
                    .readerFor(object : TypeReference<Set<RoutingModule.RoutingSource>>() {})
                // Sources are read through the shared validating mapper only when the metadata has
                // a "sources" node; otherwise they stay null.
                val sources: Set<RoutingModule.RoutingSource>? = sourcesNode?.let { node -> reader.readValue(node) }
                // An empty profile string is treated the same as a missing one.
                val profile = it.metadata["profile"]?.asText()?.takeIf { it.isNotEmpty() }
                NavigationModule.AvailableOfflineNavigation(id, profile, speed, sources)
            }
    }

    override fun loadNavigationGeoJson(id: String, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection> {
        return loadNavigationGeoJson(id, query, null)
    }

    override fun loadNavigationGeoJson(id: String, query: NavigationQuery, options: CachingOptions?): BaseRequest<GeoJsonFeatureCollection> {
        if (externalDataSource != null) {
            // The remote source is handed to the external source so that it can delegate to it.
            val request = externalDataSource.loadNavigationGeoJson(remoteDataSource, id, query, options)
            if (request != null) {
                // If the external source resolves to a null collection, the request falls through
                // to the remote load. For example, an external source with no cached route still
                // produces a network request.
                val untangledRequest = request.chainOptional { geoJson ->
                    // Unable to load route from the external source; falling back to remote
                    geoJson?.let { RequestFactory.createResultRequest(it) }
                        ?: remoteDataSource.loadNavigationGeoJson(null, id, query, options)
                }
                // A null request from the external source, or a null result from chainOptional,
                // also ends in the remote load below.
                if (untangledRequest != null) return untangledRequest
            }
        }
        return remoteDataSource.loadNavigationGeoJson(null, id, query, options)
    }

    override fun loadNavigationGeoJson(geoJson: GeoJson, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection> {
        return loadNavigationGeoJson(geoJson, query, null)
    }

    override fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery,
        options: CachingOptions?
    ): BaseRequest<GeoJsonFeatureCollection> {
        // The GeoJSON is serialized in a block first, and the resulting string becomes the body of
        // the POST. The response is parsed as a list and reduced to a single collection.
        return getOAX().util().block {
            geoJson.asJson()
        }.chain { result ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createNavigationGeoJsonRequest(result, query),
                    object : TypeReference<List<GeoJsonFeatureCollection>>() {},
                    options
                )
            )
        }
    }

    /**
     * Built anew on each read: maxStale of 15 * 60 = 900 with the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder().maxStale(15 * 60).policy(CachingOptions.Policy.UPDATE).build()
    }

    inner class RemoteDataSource internal constructor() : NavigationModule.DataSource {
        override fun loadNavigationGeoJson(
            source: NavigationModule.DataSource?,
            id: String,
            query: NavigationQuery,
            options: CachingOptions?
        ): BaseRequest<GeoJsonFeatureCollection> {
            // Only numeric ids can be loaded remotely
            if (!Regex("[0-9]+").matches(id)) return ResultRequest(null)
            // The session is optional; when it is null, the request is sent without a token.
            return RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createNavigationGeoJsonRequest(id, session?.token, query),
                        object : TypeReference<List<GeoJsonFeatureCollection>>() {},
                        options
                    )
                )
            }
        }
    }

    companion object {

        private const val AUTHORITY_TEMPLATE = "w%d.zendelix.com"

    }

}

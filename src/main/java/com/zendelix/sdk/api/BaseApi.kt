/*
 * Base class for API modules that turns configuration into OkHttp requests and wraps them in
 * BaseRequest objects. getBaseUriBuilder builds the endpoint URL from the configured server, key,
 * language and project. The createHttp* methods turn a UriBuilder, headers and an optional JSON
 * body into a Request. The createBaseRequest and createRequest family pairs one or more Requests
 * with a parser, the current HTTP client, the configured request delegate and caching options
 * inside an ApiRequest. Stored values go through the data store under the runtime class name, so
 * each subclass keeps its own key space.
 */
package com.zendelix.sdk.api

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.DataStore
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.api.coroutine.JacksonObjectParser
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.InputStream
import java.util.Locale

public abstract class BaseApi(protected val oa: OABase, configuration: Configuration) : BaseModule {

    /**
     * Mutable, and the URI builders and request factories read it at call time, so a change
     * applies to requests created afterwards.
     */
    override var configuration: Configuration = configuration

    /**
     * Clears only the entries stored under this instance's runtime class name, leaving values kept
     * by other modules in place.
     */
    fun clearValues() {
        dataStore.clear(javaClass.name)
    }

    /**
     * Creates a request that runs the given block.
     *
     * @param block a block for the request
     * @param T the type of the result
     * @return the request
     */
    fun <T> createBlockRequest(block: Block<T>): BaseRequest<T> {
        return BlockRequest(this, block)
    }

    /**
     * Read through oa on every access rather than held by this class.
     */
    val dataStore: DataStore
        get() = oa.dataStore

    val encryptedDataStore: DataStore
        get() = oa.encryptedDataStore

    /**
     * Obtained from HttpClientHelper on every access using the current configuration and oa's
     * cache directory; each request factory below reads it once, when the request is created.
     */
    val httpClient: OkHttpClient
        get() = HttpClientHelper.getHttpClient(configuration, oa.cacheDir)

    fun getOA(): OABase {
        return oa
    }

    /**
     * Keys are scoped to javaClass.name, the concrete subclass, so two modules can use the same
     * key without overwriting each other.
     */
    fun getValue(key: String): String? {
        return dataStore.getValue(javaClass.name, key)
    }

    fun setValue(key: String, value: String?) {
        dataStore.setValue(javaClass.name, key, value)
    }

    fun setValues(keyValuePairs: Map<String, String>) {
        dataStore.setValues(javaClass.name, keyValuePairs)
    }

    /**
     * Starts from the project-less base, drops the api and v2 segments and the lang parameter,
     * then appends alpportal and the language code taken from oa's configuration locale; key and
     * proj stay as query parameters, so a Bokmål locale gives a path ending in alpportal/no.
     */
    val basePortalUriBuilder: UriBuilder
        get() = getBaseUriBuilder(false)
            .removePath("api")
            .removePath("v2")
            .appendPath("alpportal")
            .removeQueryParameter("lang")
            .appendPath(getLanguageFromLocale(oa.configuration.locale))

    @JvmOverloads
    fun getBaseUriBuilder(forceProject: Boolean = true): UriBuilder {
        // Only a server for which isOther() is true gets plain http, and every other server gets
        // https; the path starts with /api/v2 and carries key and lang as query parameters.
        val uriBuilder = UriBuilder()
            .scheme(if (configuration.apiServer.isOther()) "http" else "https")
            .authority(configuration.apiServer.value)
            .appendPath("api")
            .appendPath("v2")
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("lang", getLanguageFromLocale(configuration.locale))

        // With forceProject the project id becomes path segments (/api/v2/project/<id>); otherwise
        // it travels as the proj query parameter.
        if (forceProject) {
            uriBuilder
                .appendPath("project")
                .appendPath(configuration.projectId)
        } else {
            uriBuilder.appendQueryParameter("proj", configuration.projectId)
        }
        return uriBuilder
    }

    /**
     * Returns a basic request for a single http request.
     *
     * @param T the type of the result
     * @return the resulting request
     */
    fun <T, V : ApiResponse<T>> createBaseRequest(
        request: Request,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> {
        // Wraps the single request into a one-element list so both overloads share the
        // multi-request path.
        val list = CollectionUtils.wrap(request)
        return createBaseRequest(list, typeReference, cachingOptions)
    }

    /**
     * Returns a basic request for several http requests.
     *
     * @param T the type of the result
     * @return the resulting request
     */
    fun <T, V : ApiResponse<T>> createBaseRequest(
        requests: List<Request>,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> {
        // A null cachingOptions falls back to defaultCachingOptions, and each response body is
        // read by a JacksonObjectParser for the given type reference.
        return ApiRequest(
            this, httpClient, requests,
            configuration.requestDelegate,
            cachingOptions ?: defaultCachingOptions,
            JacksonObjectParser(typeReference)
        )
    }

    /**
     * Returns a basic request whose response body the given parser reads.
     */
    fun <T, V : ApiResponse<T>> createBaseRequest(
        request: Request,
        objectParser: ObjectParser<V>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> = ApiRequest(
        this, httpClient, listOf(request),
        configuration.requestDelegate,
        cachingOptions ?: defaultCachingOptions,
        objectParser
    )

    /**
     * Returns a request for a response body that is a JSON array of [T] (or one [T]).
     */
    @JvmName("createBaseListRequest")
    fun <T> createBaseRequest(
        request: Request,
        typeReference: TypeReference<List<T>>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> = createParsedRequest(request, cachingOptions) { stream ->
        stream?.use {
            // The validating mapper with ACCEPT_SINGLE_VALUE_AS_ARRAY reads a body holding one
            // object as a one-element list, and use closes the stream after reading; a null stream
            // yields null. The JvmName is required because this overload erases to the same JVM
            // signature as the first createBaseRequest.
            ObjectMappers.getSharedValidatingMapper().readerFor(typeReference)
                .with(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY).readValue<List<T>>(it)
        }
    }

    /**
     * Returns a request for the whole parsed response body.
     */
    fun <V> createRequest(
        request: Request,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?
    ): BaseRequest<V?> = RequestFactory.createSingleResultRequest(
        createParsedRequest(request, cachingOptions) { JacksonObjectParser(typeReference).parse(it)?.let { v -> listOf(v) } })

    /**
     * Adapts a plain parse function to ObjectParser so that createRequest and the list overload
     * reuse ApiRequest without their own ApiResponse types.
     */
    private fun <T> createParsedRequest(
        request: Request,
        cachingOptions: CachingOptions?,
        parse: (InputStream?) -> List<T>?
    ): BaseRequest<List<T>> = ApiRequest(
        this, httpClient, listOf(request),
        configuration.requestDelegate,
        cachingOptions ?: defaultCachingOptions,
        object : ObjectParser<ApiResponse<T>> {
            // The parsed list is wrapped in an ApiResponse whose get returns that list; a null
            // result from parse stays null instead of becoming an empty response.
            override fun parse(stream: InputStream?): ApiResponse<T>? = parse(stream)?.let { list -> ApiResponse { list } }
        }
    )

    @JvmOverloads
    fun createHttpDelete(
        uriBuilder: UriBuilder,
        headers: Map<String, String>? = null
    ): Request {
        // A DELETE is sent without a body; headers, including the default Accept, come from
        // attachHeaders.
        return Request.Builder()
            .delete()
            .url(uriBuilder.build()!!.toString())
            .attachHeaders(headers)
            .build()
    }

    @JvmOverloads
    fun createHttpGet(
        uriBuilder: UriBuilder,
        headers: Map<String, String>? = null
    ): Request {
        return Request.Builder()
            .url(uriBuilder.build().toString())
            .attachHeaders(headers)
            .build()
    }

    @JvmOverloads
    fun createHttpPost(
        uriBuilder: UriBuilder,
        headers: Map<String, String>? = null,
        jsonBody: String? = null
    ): Request {
        // A null jsonBody still sends an empty body typed application/json, since OkHttp requires
        // a body for POST.
        return Request.Builder()
            .url(uriBuilder.build().toString())
            .attachHeaders(headers)
            .post(
                jsonBody?.let { it.toRequestBody(MEDIA_TYPE_JSON) }
                    ?: "".toRequestBody(MEDIA_TYPE_JSON)
            )
            .also {
                it.build()
            }
            .build()
    }

    fun createHttpPost(
        uriBuilder: UriBuilder,
        jsonBody: String
    ): Request {
        return createHttpPost(uriBuilder, headers = null, jsonBody)
    }

    /**
     * On a serialization failure the stack trace is printed and null is returned, which the POST
     * and PUT overloads turn into an empty JSON body.
     */
    private fun jsonNodeToString(jsonNode: JsonNode): String? {
        return try {
            ObjectMappers.getSharedMapper()
                .writeValueAsString(jsonNode)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
            null
        }
    }

    fun createHttpPost(
        uriBuilder: UriBuilder,
        headers: Map<String, String>?,
        jsonBody: JsonNode?
    ): Request {
        return createHttpPost(uriBuilder, headers, jsonBody?.let(::jsonNodeToString))
    }

    fun createHttpPost(
        uriBuilder: UriBuilder,
        jsonBody: JsonNode
    ): Request {
        return createHttpPost(uriBuilder, headers = null, jsonBody)
    }

    @JvmOverloads
    fun createHttpPut(
        uriBuilder: UriBuilder,
        headers: Map<String, String>? = null,
        jsonBody: String? = null
    ): Request {
        // Like POST, a null jsonBody becomes an empty application/json body, since OkHttp requires
        // a body for PUT.
        return Request.Builder()
            .url(uriBuilder.build().toString())
            .attachHeaders(headers)
            .put(
                jsonBody?.let { it.toRequestBody(MEDIA_TYPE_JSON) }
                    ?: "".toRequestBody(MEDIA_TYPE_JSON)
            )
            .also {
                it.build()
            }
            .build()
    }

    fun createHttpPut(
        uriBuilder: UriBuilder,
        headers: Map<String, String>?,
        jsonBody: JsonNode?
    ): Request {
        return createHttpPut(uriBuilder, headers, jsonBody?.let(::jsonNodeToString))
    }

    fun createHttpPut(
        uriBuilder: UriBuilder,
        jsonBody: String
    ): Request {
        return createHttpPut(uriBuilder, headers = null, jsonBody)
    }

    fun createHttpPut(
        uriBuilder: UriBuilder,
        jsonBody: JsonNode
    ): Request {
        return createHttpPut(uriBuilder, headers = null, jsonBody)
    }

    // Adds a JSON Accept header unless the given headers set one, then the given headers.
    private fun Request.Builder.attachHeaders(headers: Map<String, String>?): Request.Builder {
        // header() replaces any earlier value with the same name, so a caller-supplied Accept, in
        // any letter case, ends up overriding the default set here.
        if (headers == null || !headers.containsKey("Accept")) {
            header("Accept", "application/json")
        }
        headers?.let {
            for ((key, value) in it) {
                header(key, value)
            }
        }
        return this
    }

    companion object {
        /**
         * Content type for both POST and PUT bodies, including empty ones.
         */
        private val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Maps the locale's language to the code used in requests, e.g. "nb" and "nn" to "no".
         */
        @JvmStatic
        fun getLanguageFromLocale(locale: Locale): String {
            // Maps the legacy codes iw, ji and in to he, yi and id and sends Greek as gr; for
            // example Locale("pt", "BR") gives "br", Locale("pt", "PT") gives "pt", and an
            // unlisted language such as "de" passes through unchanged.
            val language = locale.language
            return when (language) {
                "nn", "nb" -> "no"
                "iw" -> "he"
                "ji" -> "yi"
                "in" -> "id"
                "el" -> "gr"
                "pt" -> {
                    // Lower-casing with Locale.ROOT makes "BR" and "br" match regardless of the
                    // default locale's case rules.
                    if (locale.country.lowercase(Locale.ROOT) == "br") {
                        "br"
                    } else {
                        "pt"
                    }
                }
                else -> language
            }
        }
    }
}

/*
 * Builds the HTTP GET requests for project-level data (content types, basket lists, menus, project
 * pages and the map configuration) and wraps each in a typed request that parses the JSON answer
 * under the given caching options. Each public method has an overload without options that passes
 * null, so the options-taking overload decides the defaults. Baskets and basket snippets load in
 * two stages: a paged request first fetches ids for a block of the query, then the contents module
 * turns those ids into objects. Private route builders assemble each URL from the base or portal
 * URI builder.
 */
package com.zendelix.sdk.api.project

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.ProjectModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.sdk.transform
import okhttp3.Request

public open class ProjectApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), ProjectModule {

    override fun contentTypes(): BaseRequest<List<ContentType>> {
        return contentTypes(null)
    }

    override fun contentTypes(options: CachingOptions?): BaseRequest<List<ContentType>> {
        return createBaseRequest(
            createContentTypesRequest(),
            object : TypeReference<List<ContentType>>() {},
            options
        )
    }

    override fun loadBasketIds(query: ProjectBasketsQuery): BaseRequest<IdListResponse> {
        return loadBasketIds(query, null)
    }

    override fun loadBasketIds(query: ProjectBasketsQuery, options: CachingOptions?): BaseRequest<IdListResponse> {
        // The server answers with a list, and createSingleResultRequest reduces it to one element.
        // The identity transform only widens the result type from IdListAnswer to IdListResponse.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createBasketsRequest(query),
                object : TypeReference<List<IdListAnswer>>() {},
                options
            )
        ).transform { it }
    }

    override fun loadBasketSnippets(query: ProjectBasketsQuery): PageableRequest<BasketSnippet> {
        return loadBasketSnippets(query, null)
    }

    override fun loadBasketSnippets(
        query: ProjectBasketsQuery,
        options: CachingOptions?
    ): PageableRequest<BasketSnippet> {
        // query.count is passed as the pager's count. Each id block is loaded through a copy of
        // the query from newBlockQuery, which keeps the selection and replaces only count and
        // startIndex. Both stages share the same options.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> getContentsModule().loadBasketSnippets(ids, options) },
            { count, start -> loadBasketIds(query.newBlockQuery(count, start), options) }
        )
    }

    override fun loadBaskets(query: ProjectBasketsQuery): PageableRequest<Basket> {
        return loadBaskets(query, null)
    }

    override fun loadBaskets(query: ProjectBasketsQuery, options: CachingOptions?): PageableRequest<Basket> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> getContentsModule().loadBaskets(ids, options) },
            { count, start -> loadBasketIds(query.newBlockQuery(count, start), options) }
        )
    }

    override fun loadMenus(): BaseRequest<List<Menu>> {
        return loadMenus(null)
    }

    override fun loadMenus(options: CachingOptions?): BaseRequest<List<Menu>> {
        // With no options, the defaults are used with maxStale cut from 86400 to 900, a quarter of
        // an hour in the same units. In both cases the tag is overwritten, so a caller's tag is
        // dropped. For this class the tag is "com.zendelix.sdk.api.project.ProjectApi:menus"; a
        // subclass gets its own name.
        val options = (options ?: defaultCachingOptions.newBuilder().maxStale(900).build())
            .newBuilder().tag("${javaClass.name}:menus").build()

        return createBaseRequest(
            createMenusRequest(),
            object : TypeReference<List<Menu>>() {},
            options
        )
    }

    override fun loadPage(type: ProjectPage.Type): BaseRequest<ProjectPage> {
        return loadPage(type, null)
    }

    override fun loadPage(type: ProjectPage.Type, options: CachingOptions?): BaseRequest<ProjectPage> {
        // The page endpoint returns a list, and only one element of it becomes the result.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createProjectPageRequest(type),
                object : TypeReference<List<ProjectPage>>() {},
                options
            )
        )
    }

    override fun mapConfiguration(): BaseRequest<MapConfiguration> {
        return mapConfiguration(null)
    }

    override fun mapConfiguration(options: CachingOptions?): BaseRequest<MapConfiguration> {
        // The session may be null. It feeds both the token header and the cache tag, so cached
        // configurations stay apart per account and language.
        return RequestFactory.createOptionalSessionBasedRequest(getOA()) { session: Session? ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createMapConfigurationRequest(session),
                    object : TypeReference<List<MapConfiguration>>() {},
                    mapConfigurationCachingOptions(session, options)
                )
            )
        }
    }

    // Routing

    private fun createBasketsRequest(query: ProjectBasketsQuery): Request {
        // The path ends in lists/ plus the selection's raw value, e.g. lists/trending for
        // TRENDING. The query then appends its own stored parameters to the builder.
        val uriBuilder = query.appendAsParams(
            getBaseUriBuilder()
                .appendPath("lists")
                .appendPath(query.selection.rawValue)
        )
        return createHttpGet(uriBuilder)
    }

    private fun createContentTypesRequest(): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("contentTypes")
        return createHttpGet(uriBuilder)
    }

    private fun createProjectPageRequest(type: ProjectPage.Type): Request {
        // Pages are always requested with the verbose display option, whatever the caller wants.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("page")
            .appendQueryParameter("type", type.mRawValue)
            .appendQueryParameter("display", DisplayOption.VERBOSE.rawValue)
        return createHttpGet(uriBuilder)
    }

    private fun createMapConfigurationRequest(
        session: Session?
    ): Request {

        // This request uses the portal URI builder instead of getBaseUriBuilder. The token is null
        // when there is no session.
        val uriBuilder = basePortalUriBuilder
            .appendPath(MAP_CONFIG_PATH)

        return createHttpGet(
            uriBuilder,
            RequestFactory.createHeaders(session?.token)
        )
    }

    private fun createMenusRequest(): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("menu")

        return createHttpGet(uriBuilder)
    }

    // Internal

    private fun getContentsModule(): ContentsModule {
        // Sets the contents module's configuration to this API's before returning it, so basket
        // loads use the same configuration as the id request.
        return getOA().contents().also { it.configuration = configuration }
    }

    // Caching

    override val defaultCachingOptions: CachingOptions get() {
        // Builds new options on every access, so a caller that changes them through newBuilder
        // does not alter later defaults.
        return CachingOptions.builder()
            .maxStale(86400) // one day
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
    }

    private fun mapConfigurationCachingOptions(
        session: Session?,
        options: CachingOptions?
    ): CachingOptions {
        // For account id A and language L the tag is "mapConfig.json-A-L", and without a session
        // it is "mapConfig.json-L". Any tag in the caller's options is replaced.
        val tag = if (session != null)
            "$MAP_CONFIG_PATH-${session.accountId}-${getLanguageFromLocale(configuration.locale)}"
        else
            "$MAP_CONFIG_PATH-${getLanguageFromLocale(configuration.locale)}"

        return (options ?: defaultCachingOptions).newBuilder().tag(tag).build()
    }

    companion object {
        /**
         * Serves both as the URL path segment and as the prefix of the cache tag.
         */
        private const val MAP_CONFIG_PATH = "mapConfig.json"
    }

}

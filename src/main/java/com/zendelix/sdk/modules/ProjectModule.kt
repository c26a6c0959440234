package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.menu.Menu

/**
 * The page, content type, menu and map configuration loaders take no query. Their only extra input
 * is an optional CachingOptions, and loadPage also takes a ProjectPage.Type. contentTypes,
 * loadMenus and mapConfiguration act on the current project. Baskets follow the other query
 * modules and are all driven by the same ProjectBasketsQuery. Full Basket objects and
 * BasketSnippet objects are paged through PageableRequest, and loadBasketIds returns one
 * IdListResponse.
 */
public interface ProjectModule : BaseModule {

    /**
     * Loads a [ProjectPage] for a given type.
     */
    public fun loadPage(type: ProjectPage.Type): BaseRequest<ProjectPage>

    /**
     * Loads a [ProjectPage] for a given type.

     * @param cachingOptions The caching options to use.
     */
    public fun loadPage(
        type: ProjectPage.Type,
        cachingOptions: CachingOptions?
    ): BaseRequest<ProjectPage>

    /**
     * Loads the project's content types.
     */
    public fun contentTypes(): BaseRequest<List<ContentType>>

    /**
     * Loads the project's content types.

     * @param cachingOptions The caching options to use.
     */
    public fun contentTypes(cachingOptions: CachingOptions?): BaseRequest<List<ContentType>>

    /**
     * Loads the project menus.
     */
    public fun loadMenus(): BaseRequest<List<Menu>>

    /**
     * Loads the project menus.

     * @param cachingOptions The caching options to use.
     */
    public fun loadMenus(cachingOptions: CachingOptions?): BaseRequest<List<Menu>>

    /**
     * Loads the map configuration of the current project.
     */
    public fun mapConfiguration(): BaseRequest<MapConfiguration>

    /**
     * Loads the map configuration of the current project.

     * @param cachingOptions The caching options to use.
     */
    public fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration>

    /**
     * Returns a list of matching [Basket] objects.
     */
    public fun loadBaskets(query: ProjectBasketsQuery): PageableRequest<Basket>

    /**
     * Returns a list of matching [Basket] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadBaskets(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Basket>

    /**
     * Returns a list of IDs of matching [Basket] objects.
     */
    public fun loadBasketIds(query: ProjectBasketsQuery): BaseRequest<IdListResponse>

    /**
     * Returns a list of IDs of matching [Basket] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadBasketIds(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Returns a list of matching [BasketSnippet] objects.
     */
    public fun loadBasketSnippets(query: ProjectBasketsQuery): PageableRequest<BasketSnippet>

    /**
     * Returns a list of matching [BasketSnippet] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadBasketSnippets(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<BasketSnippet>
}

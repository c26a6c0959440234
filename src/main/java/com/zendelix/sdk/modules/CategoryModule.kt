package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * loadTree and loadTrees each come in four overloads, crossing includeChildren with
 * CachingOptions. The forms without includeChildren do not state whether children are included, so
 * pass it explicitly where that matters. loadTrees takes a list of OoiType and answers with one
 * BaseRequest holding a list of CategoryTree, not one request per type.
 */
public interface CategoryModule : BaseModule {

    /**
     * Loads a [CategoryTree] of the given type.
     */
    public fun loadTree(forType: OoiType): BaseRequest<CategoryTree>

    /**
     * Loads a [CategoryTree] of the given type.

     * @param cachingOptions The caching options to use.
     */
    public fun loadTree(
        forType: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree>

    /**
     * Loads a [CategoryTree] of the given type.

     * @param includeChildren `true` to include the child categories in the result
     */
    public fun loadTree(
        forType: OoiType,
        includeChildren: Boolean
    ): BaseRequest<CategoryTree>

    /**
     * Loads a [CategoryTree] of the given type.

     * @param includeChildren `true` to include the child categories in the result
     * @param cachingOptions The caching options to use
     */
    public fun loadTree(
        forType: OoiType,
        includeChildren: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree>

    /**
     * Loads a list of [CategoryTree] objects of the given types.
     */
    public fun loadTrees(forTypes: List<OoiType>): BaseRequest<List<CategoryTree>>

    /**
     * Loads a list of [CategoryTree] objects of the given types.

     * @param cachingOptions The caching options to use.
     */
    public fun loadTrees(
        forTypes: List<OoiType>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>>

    /**
     * Loads a list of [CategoryTree] objects of the given types.

     * @param includeChildren `true` to include the child categories in the result
     */
    public fun loadTrees(
        forTypes: List<OoiType>,
        includeChildren: Boolean
    ): BaseRequest<List<CategoryTree>>

    /**
     * Loads a list of [CategoryTree] objects of the given types.

     * @param includeChildren `true` to include the child categories in the result
     * @param cachingOptions The caching options to use
     */
    public fun loadTrees(
        forTypes: List<OoiType>,
        includeChildren: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>>
}

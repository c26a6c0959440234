/*
 * Loads category trees for one or more object types from the category/tree endpoint. Every
 * overload ends in the full loadTrees, which defaults pruned to true and options to null when they
 * are left out. Single-tree loads ask for a one-element list and reduce it to one result.
 * loadTrees tags its caching options with the class name, the type list and the pruned flag before
 * building the request, which CategoryTreesParser parses.
 */
package com.zendelix.sdk.api.category

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.CategoryModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

/**
 * Contains the API methods to load category trees.
 */
class CategoryApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CategoryModule {

    /**
     * Overloads that omit pruned pass true, and those that omit options pass null.
     */
    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> {
        return loadTree(type, true, null)
    }

    override fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, true, null)
    }

    override fun loadTree(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree> {
        return loadTree(type, pruned, null)
    }

    override fun loadTrees(types: List<OoiType>, pruned: Boolean): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, pruned, null)
    }

    override fun loadTree(type: OoiType, options: CachingOptions?): BaseRequest<CategoryTree> {
        return loadTree(type, true, options)
    }

    override fun loadTrees(types: List<OoiType>, options: CachingOptions?): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, true, options)
    }

    override fun loadTree(type: OoiType, pruned: Boolean, options: CachingOptions?): BaseRequest<CategoryTree> {
        // Loads a one-type list and wraps it so the caller receives a single tree instead of a
        // list.
        return RequestFactory.createSingleResultRequest(
            loadTrees(listOf(type), pruned, options)
        )
    }

    override fun loadTrees(types: List<OoiType>, pruned: Boolean, options: CachingOptions?): BaseRequest<List<CategoryTree>> {
        // An empty type list returns an empty result at once and sends no HTTP request.
        if (types.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        // Starts from the caller's options or, when they are null, from the defaults, so the tag
        // below is added on top of either.
        val cachingOptionsBuilder = options?.newBuilder() ?: this.defaultCachingOptions.newBuilder()

        // For two types whose raw values are a and b with pruned true, the tag is
        // "com.zendelix.sdk.api.category.CategoryApi:a,b:true"; a different type order or pruned
        // flag gives a different tag.
        val tag = CategoryApi::class.java.name + ":" + UriBuilder.joinTokens(",", types) { it.mRawValue } + ":" + pruned

        return createBaseRequest(
            createCategoryRequest(types, pruned),
            CategoryTreesParser(),
            cachingOptionsBuilder.tag(tag).build()
        )
    }

    /**
     * Create a category request.
     */
    private fun createCategoryRequest(types: List<OoiType>, pruned: Boolean): Request {
        // Gives category/tree?pruned=true&type=a,b for the example above, with the types joined in
        // list order.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("category").appendPath("tree")
            .appendQueryParameter("pruned", pruned.toString())
            .appendQueryParameter("type", UriBuilder.joinTokens(",", types) { it.mRawValue })

        return createHttpGet(uriBuilder)
    }

    /**
     * Rebuilt on each access: maxStale 86400 with the UPDATE_BACKGROUND policy. It is also the
     * base for the tagged options when the caller passes none.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
    }
}

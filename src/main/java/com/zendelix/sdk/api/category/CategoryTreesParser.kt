/*
 * Parses a category tree answer as one root CategoryTree and hands out the root's categories as
 * the results, leaving the root itself out.
 */
package com.zendelix.sdk.api.category

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ApiResponse
import com.zendelix.sdk.api.coroutine.JacksonObjectParser
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.objects.category.CategoryTree
import java.io.InputStream

/** Reads the trees of a `category/tree` answer: the subtrees ("category") of its root. */
internal class CategoryTreesParser : ObjectParser<ApiResponse<CategoryTree>> {
    private val rootParser = JacksonObjectParser(object : TypeReference<CategoryTree>() {}, false)

    /**
     * When rootParser returns null, the response is null too, not an empty one.
     */
    override fun parse(stream: InputStream?): ApiResponse<CategoryTree>? =
        rootParser.parse(stream)?.let { root -> ApiResponse { root.categories } }
}

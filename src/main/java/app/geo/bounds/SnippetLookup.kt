/*
 * Declares id lookups for snippets and segments; finds return requests wrapping results, while the
 * has and contains checks answer directly.
 */
package app.geo.bounds

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Looks up snippets and segments by id.
 */
interface SnippetLookup {

    fun findSnippet(id: String): BaseRequest<OoiSnippet?>

    fun findSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>>

    fun findSegment(id: String): BaseRequest<Segment?>

    /**
     * Answers synchronously, without a request.
     */
    fun hasSnippet(id: String): Boolean

    fun hasSegment(id: String): Boolean

    fun containsAnyId(ids: List<String>): Boolean
}

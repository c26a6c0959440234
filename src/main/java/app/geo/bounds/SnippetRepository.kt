/*
 * Answers snippet and segment lookups from two fixed in-memory lists, wrapping find results in
 * ready requests.
 */
package app.geo.bounds

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * In-memory snippet/segment lookup. If a snippet or segment is not found it will not be included
 * in the returned list.
 */
class SnippetRepository(
    val snippets: List<OoiSnippet>,
    val segments: List<Segment>,
) : SnippetLookup {

    override fun findSnippet(id: String): BaseRequest<OoiSnippet?> = RequestFactory.createResultRequest(
        snippets.firstOrNull { it.id == id }
    )

    /**
     * Keeps the repository's order, not the ids' order; missing ids are left out.
     */
    override fun findSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>> = RequestFactory.createResultRequest(
        snippets.filter { it.id in ids }
    )

    /**
     * Segments match on MapFeatures.segmentKey, not on a plain id field.
     */
    override fun findSegment(id: String): BaseRequest<Segment?> = RequestFactory.createResultRequest(
        segments.firstOrNull { MapFeatures.segmentKey(it) == id }
    )

    override fun hasSnippet(id: String): Boolean = snippets.any { it.id == id }

    override fun hasSegment(id: String): Boolean = segments.any { MapFeatures.segmentKey(it) == id }

    /**
     * Checks snippets only; segment keys never count here.
     */
    override fun containsAnyId(ids: List<String>): Boolean {
        // A set keeps each membership test fast for long id lists.
        val idSet = ids.toSet()
        return snippets.any { it.id in idSet }
    }
}

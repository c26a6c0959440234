/*
 * Answers snippet lookups from a tile provider's known items and its snippet requests, and never
 * has segments.
 */
package app.geo.bounds

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class SnippetRequestSource(private val myMapGeometryTileProvider: MyMapTileProvider) : SnippetLookup {

    override fun hasSnippet(id: String) = myMapGeometryTileProvider.containsItem(id)

    /**
     * Segments are not served here: hasSegment is always false, and findSegment returns a request
     * whose result is null.
     */
    override fun hasSegment(id: String) = false

    override fun findSnippet(id: String): BaseRequest<OoiSnippet?> {
        // A list request for the single id is wrapped so it yields one snippet or null.
        return RequestFactory.createSingleResultRequest(myMapGeometryTileProvider.createSnippetRequest(listOf(id)))
    }

    override fun findSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>> {
        return myMapGeometryTileProvider.createSnippetRequest(ids)
    }

    override fun findSegment(id: String): BaseRequest<Segment?> {
        return RequestFactory.createResultRequest(null)
    }

    override fun containsAnyId(ids: List<String>): Boolean {
        return myMapGeometryTileProvider.containsAnyItem(ids)
    }
}

/*
 * Builds an OverlayFilter for the overlay given at construction from an optional pair of id answer
 * and snippets; a null pair is passed on unchanged.
 */
package app.livedata

import app.map.features.OverlayFilter
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.map.BaseMapOverlay

class OverlayResultMapper(
    private val overlay: BaseMapOverlay,
) : (Pair<IdListAnswer, List<OoiSnippet>>?) -> OverlayFilter {

    override fun invoke(it: Pair<IdListAnswer, List<OoiSnippet>>?) = OverlayFilter(overlay, it)
}

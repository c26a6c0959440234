/*
 * When invoked, shows the first snippet's point on the view model. The second snippet, not the
 * first, is passed as poiSnippet.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class OpenPointWithSecondSnippetAction(
    private val fragment: TourPlannerModuleFragment,
    private val snippet: OoiSnippet,
    private val secondSnippet: OoiSnippet
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.showLocation(
            location = snippet.point,
            poiSnippet = secondSnippet
        )
    }
}

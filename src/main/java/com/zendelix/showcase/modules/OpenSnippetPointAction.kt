/*
 * When invoked, asks the fragment's view model to show the snippet's point. The same snippet is
 * passed as poiSnippet.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class OpenSnippetPointAction(
    private val fragment: TourPlannerModuleFragment,
    private val snippet: OoiSnippet
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.showLocation(
            location = snippet.point,
            poiSnippet = snippet
        )
    }
}

/*
 * A no-argument action that asks the fragment's view model to show one fixed location when it is
 * invoked.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ApiLocation

class OpenLocationAction(
    private val fragment: TourPlannerModuleFragment,
    private val location: ApiLocation
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.showLocation(location)
    }
}

/*
 * Waits for the next global layout of the holder's root view. It then asks the fragment's insets
 * provider, if there is one, to update.
 */
package com.zendelix.showcase.modules

import android.view.ViewTreeObserver
import app.view.inflate.LayoutHolder

class GlobalLayoutUpdater(
    private val holder: LayoutHolder,
    private val fragment: TourPlannerModuleFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The listener unregisters itself first, so it runs only on the first layout pass.
        holder.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        fragment.insetsProvider?.update()
    }
}

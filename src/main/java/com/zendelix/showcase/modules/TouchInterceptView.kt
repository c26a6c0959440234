package com.zendelix.showcase.modules

import android.content.Context
import android.view.MotionEvent
import android.view.View

/**
 * Invisible view that takes a snapshot of the page loaded state of the web view client
 * on every touch event.
 */
class TouchInterceptView(
    private val client: WebViewModuleFragment.ModuleWebViewClient,
    context: Context
) : View(context) {

    /**
     * A plain non-clickable view returns false here, so the touch still reaches the web view
     * below.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        client.snapshotPageLoaded()
        return super.dispatchTouchEvent(ev)
    }
}

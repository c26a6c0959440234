/*
 * Checks that both intents the system may send for health-permission rationale resolve, within the
 * app's own package, to HealthConnectPrivacyActivity. Each built activity must load a web page
 * whose URL contains "app-privacy".
 */
package com.zendelix.showcase

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.App

@RunWith(RobolectricTestRunner::class)
class HealthConnectPrivacyActivityTest {
    @get:Rule val app = App()

    /** The activity [intent] resolves to shows the privacy page. */
    private fun showsPrivacyPage(intent: Intent) {
        // setPackage limits resolution to this app, and !! fails the test when nothing here
        // handles the intent.
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent.setPackage(RuntimeEnvironment.getApplication().packageName), 0)!!
        // targetActivity is set when the match is an activity alias, so both forms are compared
        // with the activity's class name.
        assertEquals(HealthConnectPrivacyActivity::class.java.name, info.activityInfo.targetActivity ?: info.activityInfo.name)
        // The activity is built from the same intent, so it sees the action and category being
        // tested.
        val a = Robolectric.buildActivity(HealthConnectPrivacyActivity::class.java, intent).setup().get(); app.settle(30)
        // Depth-first search of the view tree for the first WebView.
        fun web(v: android.view.View): WebView? = v as? WebView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        val url = shadowOf(web(a.window.decorView)!!).lastLoadedUrl
        assertTrue(url, url.contains("app-privacy"))
    }

    @Test fun rationaleIntentShowsThePrivacyPage() = showsPrivacyPage(Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"))

    /** Android 14 and later ask with the permission usage intent of the health permissions. */
    @Test fun android14PermissionUsageIntentShowsThePrivacyPage() =
        showsPrivacyPage(Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS"))
}

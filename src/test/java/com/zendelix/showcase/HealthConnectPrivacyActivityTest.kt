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

    @Test fun rationaleIntentShowsThePrivacyPage() {
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(RuntimeEnvironment.getApplication().packageName)
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!
        assertEquals(HealthConnectPrivacyActivity::class.java.name, info.activityInfo.name)
        val a = Robolectric.buildActivity(HealthConnectPrivacyActivity::class.java, intent).setup().get(); app.settle(30)
        fun web(v: android.view.View): WebView? = v as? WebView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        val url = shadowOf(web(a.window.decorView)!!).lastLoadedUrl
        assertTrue(url, url.contains("app-privacy"))
    }
}

/*
 * Checks when the app asks for a review. Each test stores a start count in the dialog settings,
 * starts the app once, and counts the review dialogs created during that start. An activity
 * callback, registered just before the start and removed just after it, hooks each activity's
 * fragment manager before creation, so created fragments land in one list.
 */
package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import inappreview.ReviewDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.App

@RunWith(RobolectricTestRunner::class)
class ReviewDialogFragmentTest {
    @get:Rule val app = App()

    private fun reviewsAfterStarts(starts: Int): Int {
        val ctx = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the count is stored before the app starts and reads it.
        ctx.getSharedPreferences("dialog_settings", 0).edit().putInt("count_app_starts", starts).commit()
        val seen = ArrayList<Fragment>()
        val cb = object : Application.ActivityLifecycleCallbacks {
            // This runs before the activity's onCreate, so fragments added there are caught; true
            // also reports fragments in child fragment managers.
            override fun onActivityPreCreated(a: Activity, b: Bundle?) {
                (a as FragmentActivity).supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, s: Bundle?) { seen += f }
                }, true)
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        }
        ctx.registerActivityLifecycleCallbacks(cb)
        app.start()
        // Unregistering stops later activities from adding to this list.
        ctx.unregisterActivityLifecycleCallbacks(cb)
        return seen.count { it is ReviewDialogFragment }
    }

    @Test fun everyTenthStartAsksForAReview() {
        assertEquals(1, reviewsAfterStarts(10))
    }

    @Test fun otherStartsDoNotAsk() {
        assertEquals(0, reviewsAfterStarts(9))
    }
}

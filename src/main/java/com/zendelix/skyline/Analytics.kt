/*
 * Sends skyline usage events to Firebase Analytics through one process-wide object. Call
 * initialize first: until it sets the instance, every event method does nothing, because each
 * checks the nullable field.
 */
package com.zendelix.skyline

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    @JvmStatic
    fun initialize(application: Application) {
        // Runs the app's own startup step before the Firebase instance is fetched.
        StartupInitializer.initialize(application.applicationContext)

        firebaseAnalytics = FirebaseAnalytics.getInstance(application)
        firebaseAnalytics?.setAnalyticsCollectionEnabled(true)
    }

    @JvmStatic
    fun userAppliedFilters(filters: ArrayList<String>) {
        firebaseAnalytics?.let { analytics ->
            val params = Bundle()
            // The filter names travel as one string array under the item_list parameter.
            params.putStringArrayList("item_list", filters)
            analytics.logEvent("skyline_filters_applied", params)
        }
    }

    @JvmStatic
    fun userEnteredSkyline() {
        firebaseAnalytics?.let { analytics ->
            analytics.logEvent("skyline_entered", null)
        }
    }

    @JvmStatic
    fun userSharedSkylinePhoto() {
        firebaseAnalytics?.let { analytics ->
            analytics.logEvent("skyline_photo_shared", null)
        }
    }

    @JvmStatic
    fun userTookSkylinePhoto() {
        firebaseAnalytics?.let { analytics ->
            analytics.logEvent("skyline_photo_taken", null)
        }
    }
}

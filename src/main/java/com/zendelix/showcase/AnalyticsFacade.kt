/*
 * Collects the app's analytics calls in one static entry point and passes each one on to
 * AnalyticsTracker, with sign-up events also going to SignUpTracker. The analytics and
 * error-reporting consent flags live in the private SharedPreferences file
 * "preferences_analytics", and both default to true until something writes them. initAnalytics
 * must run first, because it initialises both trackers and then sends them the stored analytics
 * flag. Later, setAnalyticsEnabled changes the flag live and saves it. Every track method adds no
 * logic of its own: it hands its arguments unchanged to the matching AnalyticsTracker method, so
 * what an event does depends entirely on that object.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Context

import androidx.core.content.edit
import androidx.fragment.app.Fragment

import app.common.SignUpTracker

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Defines the public api surface for analytics tracking.
 */
object AnalyticsFacade {

    /**
     * Page or panel where an impression happened; each constant holds a lower-case label as a
     * private constructor value, and the facade passes the enum constant itself, not the label, to
     * AnalyticsTracker.
     */
    enum class ImpressionType(private val impressionType: String) {
        MY_PAGE("mypage"),
        MAP_LAYER_BANNER("map_layer_panel"),
        MAP_LAYER_PRO_FEATURE("map_layer_panel_pro_feature"),
        MENU("menu"),
        SNIPPET_LIST("snippet_list"),
        SETTINGS("settings"),
        CREATE_LIST("create_list"),
        OFFLINE_DOWNLOAD("offline_download"),
        MY_MAP("mymap"),
        DYNAMICLINK("dynamiclink"),
        FLIGHT_VIDEO_PRO_AND_PRO_PLUS("flight_video_pro_and_plus"),
        FLIGHT_VIDEO_PRO_PLUS("flight_video_pro_plus_only"),
        COORDINATES("coordinates");
    }

    /**
     * Feature shown to the user, labelled the same way as ImpressionType; MY_MAP, MY_PAGE and
     * SETTINGS have the same labels as in ImpressionType, but the two enums are separate types, so
     * one cannot be passed where the other is expected.
     */
    enum class FeatureImpression(private val featureImpression: String) {
        AUDIO_GUIDE("dradezo"),
        AVALANCHE_REPORT("avalanchereport"),
        BUDDY_BEACON("pelvanix"),
        COLLECTIONS("collections"),
        DISCOVER("discover"),
        GROUPS("groups"),
        JOINT_TRIPS("jointtrips"),
        MAP("map"),
        MY_MAP("mymap"),
        MY_PAGE("mypage"),
        OFFLINE_MODE("offlinemode"),
        PLAN("plan"),
        SKYLINE("skyline"),
        SETTINGS("settings"),
        MY_CHALLENGES("challenges_my"),
        ALL_CHALLENGES("challenges_all"),
        CLIPBOARD("clipboard"),
        TRACK("track");
    }

    /**
     * Both trackers are initialised before the stored flag is pushed to them, so each receives the
     * consent state once it is set up.
     */
    @JvmStatic
    fun initAnalytics(application: Application) {
        SignUpTracker.init(application)
        AnalyticsTracker.initSdk(application)

        // On a fresh install nothing has been saved yet, so this reads true and tracking starts
        // enabled.
        val analyticsEnabled = isAnalyticsEnabled(application)
        AnalyticsTracker.sendAnalyticsState(analyticsEnabled)
        SignUpTracker.setTrackingEnabled(analyticsEnabled)
    }

    /**
     * Reads only the stored flag, so it does not reflect any state held inside the trackers; it
     * falls back to true when the key is absent.
     */
    @JvmStatic
    fun isAnalyticsEnabled(application: Application): Boolean {
        return application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_analytics_state", true)
    }

    /**
     * The trackers are told first and the preference is written afterwards; the core-ktx edit
     * block applies asynchronously by default, so an immediate read from another process may still
     * see the old value.
     */
    @JvmStatic
    fun setAnalyticsEnabled(application: Application, boolean: Boolean) {
        AnalyticsTracker.sendAnalyticsState(boolean)
        SignUpTracker.setTrackingEnabled(boolean)
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE).edit {
            putBoolean("preferences_analytics_state", boolean)
        }
    }

    @JvmStatic
    fun isErrorReportingEnabled(application: Application): Boolean {
        return application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_error_report_state", true)
    }

    /**
     * Only stores the flag and notifies no tracker; trackConsentChange is the call that reports
     * both consent states together.
     */
    @JvmStatic
    fun setErrorReportingEnabled(application: Application, boolean: Boolean) {
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE).edit {
            putBoolean("preferences_error_report_state", boolean)
        }
    }

    /**
     * The same method string goes to both AnalyticsTracker and SignUpTracker, and "Zendelix" is
     * used when Kotlin callers omit the argument.
     */
    @JvmStatic
    fun trackSignUp(signUpMethod: String = "Zendelix") {
        AnalyticsTracker.sendSignUpMethod(signUpMethod)
        SignUpTracker.trackSignUp(signUpMethod)
    }

    @JvmStatic
    fun trackImpressionType(type: ImpressionType) {
        AnalyticsTracker.sendImpressionType(type)
    }

    @JvmStatic
    fun trackImpressionTypeView(type: ImpressionType) {
        AnalyticsTracker.sendImpressionTypeView(type)
    }

    @JvmStatic
    fun trackMapOpen() {
        AnalyticsTracker.sendMapOpen()
    }

    @JvmStatic
    fun trackPageTitle(title: String, pushEvent: Boolean) {
        AnalyticsTracker.sendPageTitle(title, pushEvent)
    }

    /**
     * Both arguments may be null and are passed through unchecked, so the receiving method must
     * handle a missing screen name or fragment.
     */
    @JvmStatic
    fun trackFragment(screenName: String?, fragment: Fragment?) {
        AnalyticsTracker.sendFragment(screenName, fragment)
    }

    @JvmStatic
    fun trackScreen(screenName: String) {
        AnalyticsTracker.sendScreen(screenName)
    }

    @JvmStatic
    fun trackAction(name: String) {
        AnalyticsTracker.sendActionName(name)
    }

    @JvmStatic
    fun trackSelection(name: String) {
        AnalyticsTracker.sendActionEvent(name)
    }

    @JvmStatic
    fun trackAppStart() {
        AnalyticsTracker.sendAppStart()
    }

    @JvmStatic
    fun trackAppResume() {
        AnalyticsTracker.sendAppResume()
    }

    @JvmStatic
    fun trackLogin() {
        AnalyticsTracker.sendLogin()
    }

    @JvmStatic
    fun trackLogout() {
        AnalyticsTracker.sendLogout()
    }

    @JvmStatic
    fun trackSearch() {
        AnalyticsTracker.sendSearch()
    }

    @JvmStatic
    fun trackOoiSelection(ooiType: OoiType) {
        AnalyticsTracker.sendOoiSelection(ooiType)
    }

    @JvmStatic
    fun trackMapSelection(mapType: String) {
        AnalyticsTracker.sendMapSelection(mapType)
    }

    @JvmStatic
    fun trackOoiRating(ooiType: OoiType, rating: Double) {
        AnalyticsTracker.sendOoiRating(ooiType, rating)
    }

    @JvmStatic
    fun trackOoiView(ooiType: OoiType, time: Double) {
        AnalyticsTracker.sendOoiView(ooiType, time)
    }

    @JvmStatic
    fun trackMapView(mapType: String, time: Double) {
        AnalyticsTracker.sendMapView(mapType, time)
    }

    @JvmStatic
    fun trackMapZoom(mapType: String, zoom: Double) {
        AnalyticsTracker.sendMapZoom(mapType, zoom)
    }

    @JvmStatic
    fun trackPushEnabled() {
        AnalyticsTracker.sendPushEnabled()
    }

    fun trackPlatformOoi(id: String, name: String, type: String, subType: String?, platformName: String) {
        AnalyticsTracker.sendPlatformOoi(id, name, type, subType, platformName)
    }

    @JvmStatic
    fun trackSearchStart() {
        AnalyticsTracker.sendSearchStart()
    }

    @JvmStatic
    fun trackSearchEnd() {
        AnalyticsTracker.sendSearchEnd()
    }

    @JvmStatic
    fun trackOrientation(orientation: String) {
        AnalyticsTracker.sendOrientation(orientation)
    }

    @JvmStatic
    fun trackDeepLink(deepLink: String?) {
        AnalyticsTracker.sendDeepLink(deepLink)
    }

    /**
     * Unlike trackSignUp, this reaches only AnalyticsTracker and never SignUpTracker.
     */
    @JvmStatic
    fun trackLoginMethod(signUpMethod: String = "Zendelix") {
        AnalyticsTracker.sendLoginMethod(signUpMethod)
    }

    @JvmStatic
    fun trackOnboardingStart() {
        AnalyticsTracker.sendOnboardingStart()
    }

    @JvmStatic
    fun trackTourStart() {
        AnalyticsTracker.sendTourStart()
    }

    @JvmStatic
    fun trackOnboardingEnd() {
        AnalyticsTracker.sendOnboardingEnd()
    }

    @JvmStatic
    fun trackOoiDetail(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker.sendOoiDetail(type, subType, id, name)
    }

    @JvmStatic
    fun trackTourEnd() {
        AnalyticsTracker.sendTourEnd()
    }

    @JvmStatic
    fun trackOoiSave(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker.sendOoiSave(type, subType, id, name)
    }

    @JvmStatic
    fun trackSnippetOpen() {
        AnalyticsTracker.sendSnippetOpen()
    }

    @JvmStatic
    fun trackMapDownload() {
        AnalyticsTracker.sendMapDownload()
    }

    @JvmStatic
    fun trackOfflineStart() {
        AnalyticsTracker.sendOfflineStart()
    }

    @JvmStatic
    fun trackContent(contentSource: String?, title: String?) {
        AnalyticsTracker.sendContent(contentSource, title)
    }

    @JvmStatic
    fun trackOoiShare(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker.sendOoiShare(type, subType, id, name)
    }

    @JvmStatic
    fun trackTourShare() {
        AnalyticsTracker.sendTourShare()
    }

    @JvmStatic
    fun trackSnippetShare(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker.sendSnippetShare(type, subType, id, name)
    }

    @JvmStatic
    fun trackOfflineEnd() {
        AnalyticsTracker.sendOfflineEnd()
    }

    @JvmStatic
    fun trackExternalLink(url: String?, title: String?) {
        AnalyticsTracker.sendExternalLink(url, title)
    }

    @JvmStatic
    fun trackCollectionAdd(id: String, name: String) {
        AnalyticsTracker.sendCollectionAdd(id, name)
    }

    @JvmStatic
    fun trackOoiFavourite(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker.sendOoiFavourite(type, subType, id, name)
    }

    @JvmStatic
    fun trackPurchase(id: String, name: String) {
        AnalyticsTracker.sendPurchase(id, name)
    }

    @JvmStatic
    fun trackGroupAction(id: String, name: String) {
        AnalyticsTracker.sendGroupAction(id, name)
    }

    fun trackCustomEvent(eventName: String) {
        AnalyticsTracker.sendCustomEvent(eventName)
    }

    @JvmStatic
    fun trackTourStop() {
        AnalyticsTracker.sendTourStop()
    }

    @JvmStatic
    fun trackAppBackground() {
        AnalyticsTracker.sendAppBackground()
    }

    @JvmStatic
    fun trackFeatureImpression(impression: FeatureImpression) {
        AnalyticsTracker.sendFeatureImpression(impression)
    }

    @JvmStatic
    fun trackButtonTap(button: String, ooiType: OoiType) {
        AnalyticsTracker.sendButtonTap(button, ooiType)
    }

    @JvmStatic
    fun trackRating(location: String?, rating: String?) {
        AnalyticsTracker.sendRating(location, rating)
    }

    /**
     * Pausing is recorded as the end of a session and trackResume as the start of one; this is a
     * separate event from trackAppResume, which sends an app-resume event.
     */
    fun trackPause() {
        AnalyticsTracker.sendSessionEnd()
    }

    fun trackResume() {
        AnalyticsTracker.sendSessionStart()
    }

    /**
     * Sends both consent states in one event but persists neither; callers must also use the
     * setters if the values should survive a restart.
     */
    @JvmStatic
    fun trackConsentChange(analyticsState: Boolean, errorReportingState: Boolean) {
        AnalyticsTracker.sendConsentUpdate(analyticsState, errorReportingState)
    }

    fun trackLaunch() {
        AnalyticsTracker.sendLaunch()
    }

    /**
     * Reports a push-opened event, which is a different tracker call from the notification-open
     * event sent by trackNotificationOpen.
     */
    @JvmStatic
    fun trackNotification() {
        AnalyticsTracker.sendPushOpened()
    }

    @JvmStatic
    fun trackNotificationOpen() {
        AnalyticsTracker.sendNotificationOpen()
    }

    @JvmStatic
    fun trackDeepLinkOpen() {
        AnalyticsTracker.sendDeepLinkOpen()
    }
}

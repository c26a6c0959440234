/*
 * Receives every analytics event forwarded by AnalyticsFacade, with one method per event and
 * parameter lists that match the facade's. Each method body is empty, so events, consent updates
 * and activity attach or detach calls end here with no effect and no shared state. createLogger is
 * the only method that returns a value, and it gives a fresh StackedLogger on every call. Because
 * the facade delegates one-to-one, any tracking behaviour added here takes effect for every caller
 * of the facade without changing those callers.
 */
package com.zendelix.showcase

import android.app.Application

import androidx.fragment.app.Fragment

import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.AnalyticsFacade.FeatureImpression
import com.zendelix.showcase.AnalyticsFacade.ImpressionType

/**
 * Analytics backend behind [AnalyticsFacade]; every call is a no-op.
 */
object AnalyticsTracker {

    /**
     * The facade calls this from initAnalytics before any consent state is sent, so setup placed
     * here runs ahead of sendAnalyticsState.
     */
    @JvmStatic
    fun initSdk(application: Application) {

    }

    /**
     * Receives the stored flag once at startup and again on every setAnalyticsEnabled call; this
     * object keeps no copy of it.
     */
    @JvmStatic
    fun sendAnalyticsState(analyticsState: Boolean) {

    }

    @JvmStatic
    fun sendImpressionType(type: ImpressionType) {

    }

    @JvmStatic
    fun sendImpressionTypeView(type: ImpressionType) {

    }

    @JvmStatic
    fun sendSignUpMethod(signUpMethod: String) {

    }

    @JvmStatic
    fun sendMapOpen() {

    }

    @JvmStatic
    fun sendPageTitle(title: String, pushEventState: Boolean) {

    }

    @JvmStatic
    fun sendFragment(screenName: String?, fragment: Fragment?) {

    }

    @JvmStatic
    fun sendScreen(screenName: String) {

    }

    @JvmStatic
    fun sendActionName(name: String) {

    }

    @JvmStatic
    fun sendActionEvent(name: String) {

    }

    @JvmStatic
    fun sendAppStart() {

    }

    @JvmStatic
    fun sendAppResume() {

    }

    @JvmStatic
    fun sendLogin() {

    }

    @JvmStatic
    fun sendLogout() {

    }

    @JvmStatic
    fun sendSearch() {

    }

    @JvmStatic
    fun sendOoiSelection(ooiType: OoiType) {

    }

    @JvmStatic
    fun sendMapSelection(mapName: String) {

    }

    @JvmStatic
    fun sendOoiRating(ooiType: OoiType, rating: Double) {

    }

    @JvmStatic
    fun sendOoiView(ooiType: OoiType, time: Double) {

    }

    @JvmStatic
    fun sendMapView(mapName: String, time: Double) {

    }

    @JvmStatic
    fun sendMapZoom(mapName: String, zoom: Double) {

    }

    fun sendPushEnabled() {

    }

    fun sendPushOpened() {

    }

    fun sendPlatformOoi(id: String, name: String, type: String, subType: String?, platformName: String) {

    }

    @JvmStatic
    fun sendSearchStart() {

    }

    @JvmStatic
    fun sendSearchEnd() {

    }

    @JvmStatic
    fun sendOrientation(orientation: String) {

    }

    @JvmStatic
    fun sendDeepLink(deepLink: String?) {

    }

    @JvmStatic
    fun sendLoginMethod(signUpMethod: String) {

    }

    @JvmStatic
    fun sendOnboardingStart() {

    }

    @JvmStatic
    fun sendTourStart() {

    }

    @JvmStatic
    fun sendOnboardingEnd() {

    }

    @JvmStatic
    fun sendOoiDetail(type: String, subType: String?, id: String, name: String) {

    }

    @JvmStatic
    fun sendTourEnd() {

    }

    @JvmStatic
    fun sendOoiSave(type: String, subType: String?, id: String, name: String) {

    }

    @JvmStatic
    fun sendSnippetOpen() {

    }

    @JvmStatic
    fun sendMapDownload() {

    }

    @JvmStatic
    fun sendOfflineStart() {

    }

    @JvmStatic
    fun sendContent(contentSource: String?, title: String?) {

    }

    @JvmStatic
    fun sendOoiShare(type: String, subType: String?, id: String, name: String) {

    }

    @JvmStatic
    fun sendTourShare() {

    }

    @JvmStatic
    fun sendSnippetShare(type: String, subType: String?, id: String, name: String) {

    }

    @JvmStatic
    fun sendOfflineEnd() {

    }

    @JvmStatic
    fun sendExternalLink(url: String?, title: String?) {

    }

    @JvmStatic
    fun sendCollectionAdd(id: String, name: String) {

    }

    @JvmStatic
    fun sendOoiFavourite(type: String, subType: String?, id: String, name: String) {

    }

    @JvmStatic
    fun sendPurchase(id: String, name: String) {

    }

    @JvmStatic
    fun sendGroupAction(id: String, name: String) {

    }

    fun sendCustomEvent(eventName: String) {

    }

    @JvmStatic
    fun sendTourStop() {

    }

    fun sendAppBackground() {

    }

    //logging
    @JvmStatic
    fun createLogger(vararg logTagsToRecord: String): Logger {
        // The tags given do not change the result: every call gets a separate new StackedLogger.
        return StackedLogger()
    }

    //lifecycle
    @JvmStatic
    fun attachActivity(activity: MainActivity) {

    }

    @JvmStatic
    fun sendFeatureImpression(impression: FeatureImpression) {

    }

    @JvmStatic
    fun sendButtonTap(button: String, ooiType: OoiType) {

    }

    @JvmStatic
    fun sendRating(location: String?, rating: String?) {

    }

    /**
     * Reached through AnalyticsFacade.trackPause, while sendSessionStart is reached through
     * trackResume.
     */
    fun sendSessionEnd() {

    }

    fun sendSessionStart() {

    }

    /**
     * Pairs with attachActivity, and both take MainActivity specifically rather than any Activity.
     */
    @JvmStatic
    fun detachActivity(activity: MainActivity) {

    }

    /**
     * Gets both consent flags together from trackConsentChange, whereas sendAnalyticsState gets
     * only the analytics flag.
     */
    @JvmStatic
    fun sendConsentUpdate(analyticsState: Boolean, errorReportingState: Boolean) {

    }

    fun sendLaunch() {

    }

    @JvmStatic
    fun sendNotificationOpen() {

    }

    @JvmStatic
    fun sendDeepLinkOpen() {

    }
}

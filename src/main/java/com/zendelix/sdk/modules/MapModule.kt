package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Every MapQuery lookup here returns a plain list in one BaseRequest rather than a
 * PageableRequest, so all matches arrive in a single response. Alerts, audio guides and
 * interactive elements each have an ID variant that returns IdListResponse. Interactive elements
 * come back as OoiSnippet, while alerts and audio guides come back as OoiDetailed. Webcams and
 * images are offered only as snippets, with no ID or detailed variant. Every method also has an
 * overload that takes CachingOptions.
 */
public interface MapModule : BaseModule {

    /**
     * Returns a list of matching [OoiDetailed] alert objects.
     */
    public fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>>

    /**
     * Returns a list of matching [OoiDetailed] alert objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadAlerts(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<OoiDetailed>>

    /**
     * Returns a list of IDs of matching [OoiDetailed] alert objects.
     */
    public fun loadAlertsIds(query: MapQuery): BaseRequest<IdListResponse>

    /**
     * Returns a list of IDs of matching [OoiDetailed] alert objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadAlertsIds(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Returns a list of matching [OoiDetailed] audio guide objects.
     */
    public fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>>

    /**
     * Returns a list of matching [OoiDetailed] audio guide objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadAudioGuides(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<OoiDetailed>>

    /**
     * Returns a list of IDs of matching [OoiDetailed] audio guide objects.
     */
    public fun loadDradeZoIds(query: MapQuery): BaseRequest<IdListResponse>

    /**
     * Returns a list of IDs of matching [OoiDetailed] audio guide objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadDradeZoIds(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Returns a list of matching [OoiSnippet] interactive element objects.
     */
    public fun loadInteractiveElementSnippets(query: MapQuery): BaseRequest<List<OoiSnippet>>

    /**
     * Returns a list of matching [OoiSnippet] interactive element objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadInteractiveElementSnippets(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<OoiSnippet>>

    /**
     * Returns a list of IDs of matching interactive element objects.
     */
    public fun loadInteractiveElementIds(query: MapQuery): BaseRequest<IdListResponse>

    /**
     * Returns a list of IDs of matching interactive element objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadInteractiveElementIds(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Returns a list of matching webcam [WebcamSnippet] objects.
     */
    public fun loadWebcamSnippets(query: MapQuery): BaseRequest<List<WebcamSnippet>>

    /**
     * Returns a list of matching webcam [WebcamSnippet] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadWebcamSnippets(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<WebcamSnippet>>

    /**
     * Returns a list of matching image [ImageSnippet] objects.
     */
    public fun loadImageSnippets(query: MapQuery): BaseRequest<List<ImageSnippet>>

    /**
     * Returns a list of matching image [ImageSnippet] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadImageSnippets(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ImageSnippet>>
}

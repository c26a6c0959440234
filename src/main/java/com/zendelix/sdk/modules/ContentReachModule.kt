package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.contentreach.ContentReachReport

/**
 * Unlike loadReport, track has no CachingOptions overload, and it answers with a Boolean.
 */
public interface ContentReachModule : BaseModule {

    /**
     * Loads a content reach report.
     */
    public fun loadReport(id: String): BaseRequest<ContentReachReport?>

    /**
     * Loads a content reach report.

     * @param cachingOptions The caching options to use.
     */
    public fun loadReport(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<ContentReachReport?>

    /**
     * Tracks the given content reach aspects.
     */
    public fun track(aspects: List<ContentReachAspect>): BaseRequest<Boolean>

    /**
     * Inside this interface, DataSource names the nested type itself. Only loadReport is covered,
     * and CachingOptions is required.
     */
    public interface DataSource {

        public fun loadReport(dataSource: ContentReachModule.DataSource?, id: String, cachingOptions: CachingOptions?): BaseRequest<ContentReachReport?>
    }
}

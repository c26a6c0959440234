package com.zendelix.sdk

import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * A pool of cached objects.
 */
public interface ObjectCache {
    /**
     * Caches the given items.
     */
    public fun <T : OoiSnippet> cache(items: List<T>?, displayOption: DisplayOption, cachingOptions: CachingOptions?)

    /**
     * Loads the items with the given ids from the cache.
     */
    public fun <T : OoiSnippet> load(ids: List<String>, displayOption: DisplayOption, cachingOptions: CachingOptions?): List<T>
}

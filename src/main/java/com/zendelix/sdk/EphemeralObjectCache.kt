/*
 * Keeps OoiSnippet objects in a size-bounded LRU memory map that is lost with the process. Each
 * entry is keyed by display option, id and the timestamp that timestampMapping holds for that id.
 * An entry is found again only while that timestamp stays the same.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.LruMemoryCache

/**
 * A [TimestampObjectCache] implementation that does not survive process death.
 */
class EphemeralObjectCache @JvmOverloads constructor(size: Int = 100) : TimestampObjectCache() {

    private val cache: LruMemoryCache<String, OoiSnippet> = LruMemoryCache(size)

    /**
     * Stores entries whatever the caching policy is; only load checks for DONT_CACHE.
     */
    override fun <T : OoiSnippet> cache(list: List<T>?, displayOption: DisplayOption, options: CachingOptions?) {
        list?.forEach { item ->
            cache.set(cacheId(item.id, timestampMapping[item.id], displayOption), item)
        }
    }

    override fun <T : OoiSnippet> load(ids: List<String>, displayOption: DisplayOption, options: CachingOptions?): List<T> {
        if (options?.policy == CachingOptions.Policy.DONT_CACHE) return emptyList()

        // Ids with no entry, or whose entry isn't a T, are dropped, so the result can be shorter
        // than ids.
        return ids.mapNotNull { id ->
            cache.get(cacheId(id, timestampMapping[id], displayOption))?.safeCast<T>()
        }
    }

    /**
     * For id 42 and timestamp t1 the key is "<rawValue>-42-t1"; with no timestamp it ends in
     * "42-".
     */
    private fun cacheId(id: String, timestamp: String?, option: DisplayOption) =
        "${option.rawValue}-$id-${timestamp.orEmpty()}"

    private fun <T> Any?.safeCast(): T? = this as? T
}

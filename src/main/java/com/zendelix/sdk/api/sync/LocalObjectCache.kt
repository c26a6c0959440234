/*
 * Stores OOI snippets or detailed objects in a local Couchbase-backed store and returns them only
 * while their stored timestamp still matches the one the parent cache holds for that backend id.
 * Each entry is keyed by display option plus backend id, so one object can be stored once per
 * display option. A cache call runs as one batch: it updates or inserts each item, trims the store
 * to a fixed object count and compacts the database at most every five days. If the store fails to
 * open, cache does nothing and load returns an empty list.
 */
package com.zendelix.sdk.api.sync

import android.content.Context

import com.zendelix.sdk.TimestampObjectCache
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils

import java.util.concurrent.TimeUnit

class LocalObjectCache(context: Context) : TimestampObjectCache() {

    /**
     * Null when the store constructor throws; cache and load both check for null first and then
     * act as if caching were turned off.
     */
    private val couchbaseStore = try {
        CouchbaseStore(context, DB_LOCAL_OBJECT_CACHE_DATA_SOURCE)
    } catch (e: Exception) {
        null
    }

    private val dbJson: DbJson = DbJson()

    /**
     * Synchronized on this instance, so two cache calls never run their batches at the same time;
     * null items is a no-op, and null cachingOptions allows caching.
     */
    @Synchronized
    override fun <T : OoiSnippet> cache(
        items: List<T>?,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ) {
        // Caching explicitly not allowed
        if (couchbaseStore == null || items == null || cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE) {
            return
        }

        couchbaseStore.inBatch {
            for (item in items) {
                val backendId = SyncUtils.getBackendId(item)
                val localId = cacheId(backendId, displayOption)
                val json = dbJson.asJson(item)
                val missingProperties = dbJson.asJson(item)
                // Prefers the timestamp the parent cache recorded for this id, so that a later
                // load can match it; otherwise falls back to the item's lastModifiedAt, which may
                // be null.
                val timestamp = timestampMapping[backendId] ?: item.meta?.timestamp?.lastModifiedAt

                // Update or create
                if (!couchbaseStore.updateObject(localId, json, missingProperties, timestamp)) {
                    couchbaseStore.addObject(backendId, localId, null, json, missingProperties, timestamp)
                }
            }

            // Keep the cache size small
            couchbaseStore.trimToObjectCount(CACHE_MAX_OBJECT_COUNT, false)

            // Compact the db every now and then
            val lastCompactDb = couchbaseStore.getTimestamp(KEY_LAST_COMPACT_DB)?.let { TimestampUtils.millisFromIso8601Timestamp(it) } ?: 0
            // On the first batch there is no stored stamp, so the value is 0 and only the stamp is
            // written. Later batches compact once more than five days have passed: a stamp 6 days
            // old gives 518,400,000 ms, which exceeds 432,000,000 ms.
            if (lastCompactDb <= 0 || (System.currentTimeMillis() - lastCompactDb) > TimeUnit.DAYS.toMillis(5L)) {
                if (lastCompactDb > 0) {
                    couchbaseStore.compactDb()
                }
                // Written on both branches, so the five-day window restarts from now.
                couchbaseStore.putTimestamp(KEY_LAST_COMPACT_DB, TimestampUtils.iso8601Timestamp())
            }
        }
    }

    override fun <T : OoiSnippet> load(
        ids: List<String>,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ): List<T> {
        if (couchbaseStore == null || cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE) {
            return emptyList()
        }

        val backendIds = ArrayList<String>()
        // Captures the expected timestamp for each requested id before the query runs.
        val backendIdToTimestamp = LinkedHashMap<String, String?>()
        for (itemId in ids) {
            backendIds.add(itemId)
            backendIdToTimestamp[itemId] = timestampMapping[itemId]
        }

        // Fetch all cached objects in one query
        val objects: List<SyncDatabaseObject> = couchbaseStore.getObjectsByBackendIds(backendIds, false)
        if (objects.isEmpty()) {
            return emptyList()
        }

        // Convert
        return objects.mapNotNull { syncDatabaseObject ->
            val currentTimestamp = syncDatabaseObject.timestamp
            // Entries stored under the other display option share the backend id, so the query
            // returns them and they are dropped here.
            if (syncDatabaseObject.localId != cacheId(syncDatabaseObject.id, displayOption)) {
                return@mapNotNull null
            }
            val timestampFromCall = backendIdToTimestamp[syncDatabaseObject.id]

            // An id with no mapped timestamp yields null here, which never equals a stored
            // non-null timestamp, so that entry is treated as stale.
            if (currentTimestamp == null || currentTimestamp != timestampFromCall) {
                return@mapNotNull null
            }

            // The class used to parse the stored JSON is chosen by the display option.
            when (displayOption) {
                DisplayOption.VERBOSE ->
                    safeCast<T>(dbJson.fromJson(syncDatabaseObject.json, OoiDetailed::class.java, true))
                DisplayOption.SNIPPET ->
                    safeCast<T>(dbJson.fromJson(syncDatabaseObject.json, OoiSnippet::class.java, true))
            }
        }
    }

    /**
     * For example, backend id abc under an option whose rawValue is x gives x-abc.
     */
    private fun cacheId(backendId: String, display: DisplayOption): String {
        return "${display.rawValue}-$backendId"
    }

    private fun <T> safeCast(category: Any): T? {
        return try {
            category as? T
        } catch (exception: ClassCastException) {
            null
        }
    }

    companion object {

        /**
         * Upper bound passed to trimToObjectCount after every batch.
         */
        private const val CACHE_MAX_OBJECT_COUNT = 1000

        private const val DB_LOCAL_OBJECT_CACHE_DATA_SOURCE = "local_object_cache_data_source"

        /**
         * Key under which the ISO-8601 time of the last compaction check is stored.
         */
        private const val KEY_LAST_COMPACT_DB = "last_compact_db"

    }

}

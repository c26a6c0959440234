package com.zendelix.sdk.utils

import java.util.LinkedHashMap

/**
 * A memory cache that evicts the least recently accessed entries once the
 * sum of the entry sizes exceeds the maximum size.
 *
 * <p>This class does not allow null to be used as a key or value. A return
 * value of null from [get], [put] or [remove] indicates
 * that there was no mapping for the key passed to the method.</p>
 *
 * @param K the type of keys maintained by this cache.
 * @param V the type of values stored in this cache.
 */
class LruMemoryCache<K : Any, V : Any>(
    private val maxSize: Int
) {
    private val map: LinkedHashMap<K, V>
    private var size: Int = 0

    /**
     * maxSize is the maximum sum of the sizes of the entries in this cache
     * and has to be positive.
     */
    init {
        require(maxSize > 0) { "maxSize <= 0" }
        // With accessOrder = true, get() moves an entry to the end, so iteration starts at the
        // least recently accessed entry.
        map = LinkedHashMap(0, 0.75f, true)
    }

    /**
     * Returns the value for [key] if it exists in the cache and marks it as
     * most recently accessed. Returns null if the value is not cached.
     */
    operator fun get(key: K): V? = synchronized(this) {
        // A lock is needed even for reads, because in access order a lookup reorders the map.
        map[key]
    }

    /**
     * Caches [value] for [key]. The value is marked as most recently accessed.
     *
     * @return the previous value mapped by [key].
     */
    operator fun set(key: K, value: V): V? = put(key, value)

    fun put(key: K, value: V): V? {
        val previous: V?
        synchronized(this) {
            // The new size is added and the replaced value's size is subtracted. Replacing a key
            // therefore leaves size unchanged.
            size += safeSizeOf(key, value)
            previous = map.put(key, value)
            if (previous != null) {
                size -= safeSizeOf(key, previous)
            }
        }

        // Trimming runs outside this lock. It takes the lock again for each eviction, so other
        // threads can interleave between evictions.
        trimToSize(maxSize)
        return previous
    }

    /**
     * @param maxSize the maximum size of the cache before returning. May be -1
     * to evict even 0-sized elements.
     */
    fun trimToSize(maxSize: Int) {
        while (true) {
            synchronized(this) {
                // Size must never be negative, and an empty map must report size 0.
                check(!(size < 0 || map.isEmpty() && size != 0)) { LruMemoryCache::class.java.name + ".sizeOf() is reporting inconsistent results!" }

                if (size <= maxSize || map.isEmpty()) {
                    return
                }

                // The first entry in access order is the least recently accessed one.
                map.entries.iterator().next().also { toEvict ->
                    map.remove(toEvict.key)
                    size -= safeSizeOf(toEvict.key, toEvict.value)
                }
            }
        }
    }

    /**
     * Removes the entry for [key] if it exists.
     *
     * @return the previous value mapped by [key].
     */
    fun remove(key: K): V? {
        val previous: V?
        synchronized(this) {
            previous = map.remove(key)
            if (previous != null) {
                size -= safeSizeOf(key, previous)
            }
        }
        return previous
    }

    fun evictAll() {
        trimToSize(-1) // -1 will evict 0-sized elements
    }

    @Synchronized
    fun maxSize(): Int = maxSize

    /**
     * Returns the sum of the sizes of the entries in this cache.
     */
    @Synchronized
    fun size(): Int = size

    /**
     * Returns the size of the entry for [key] and [value].
     * Always 1, so that size is the number of entries and max size is the
     * maximum number of entries.
     */
    fun sizeOf(@Suppress("UNUSED_PARAMETER") key: K, @Suppress("UNUSED_PARAMETER") value: V): Int {
        // With 1 per entry, maxSize counts entries. For example, with maxSize 3, a fourth distinct
        // put evicts the oldest entry.
        return 1
    }

    /**
     * Returns a copy of the current contents of the cache, ordered from least
     * recently accessed to most recently accessed.
     */
    @Synchronized
    fun snapshot(): Map<K, V> {
        // The copy keeps the current access order. Later changes to the cache do not affect it.
        return LinkedHashMap(map)
    }

    private fun safeSizeOf(key: K, value: V): Int {
        val result = sizeOf(key, value)

        // A negative size would corrupt the running total, so it is rejected with
        // IllegalStateException.
        check(result >= 0) { "Negative size: $key=$value" }
        return result
    }
}

package com.zendelix.skyline.cache

/** Peak and panorama data Skyline has loaded, by key, for this process. */
class SkylineCache private constructor() {
    private val entries = HashMap<String, Any>()

    @Synchronized fun put(key: String, value: Any) { entries[key] = value }

    @Synchronized fun get(key: String): Any? = entries[key]

    @Synchronized fun clear() = entries.clear()

    companion object {
        private val instance = SkylineCache()

        @JvmStatic fun getInstance() = instance
    }
}

package com.zendelix.skyline.misc

import cache.SkylineCache
import storage.SkylineStorage

class SkylineDataUtils {

    /**
     * Clears both the cache and the storage singletons.
     */
    fun deleteAllSkylineData() {
        SkylineCache.getInstance().clear()
        SkylineStorage.getInstance().clear()
    }

    companion object {

        @JvmStatic
        fun newInstance(): SkylineDataUtils {
            return SkylineDataUtils()
        }
    }

}

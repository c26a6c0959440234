/*
 * Deletes all skyline data by clearing the cache singleton and then the storage singleton;
 * newInstance only calls the constructor.
 */
package com.zendelix.skyline.misc

import com.zendelix.skyline.cache.SkylineCache
import com.zendelix.skyline.storage.SkylineStorage

class SkylineDataUtils {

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

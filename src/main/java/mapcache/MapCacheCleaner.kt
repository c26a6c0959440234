package mapcache

import android.content.Context
import com.mapbox.mapboxsdk.offline.OfflineManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Clears the map renderer's tile cache (the ambient cache; offline regions stay). With
 * resetDatabase the whole map database is reset, offline regions included.
 */
class MapCacheCleaner(private val context: Context) {

    /** Blocks until the renderer reports back (at most a minute); returns the error or null. */
    fun clearCache(resetDatabase: Boolean): String? {
        val done = CountDownLatch(1)
        var error: String? = null
        val callback = object : OfflineManager.FileSourceCallback {
            override fun onSuccess() = done.countDown()
            override fun onError(message: String) {
                error = message
                done.countDown()
            }
        }
        val manager = OfflineManager.getInstance(context)
        if (resetDatabase) manager.resetDatabase(callback) else manager.clearAmbientCache(callback)
        if (!done.await(1, TimeUnit.MINUTES)) return "Timed out waiting for the map renderer"
        return error
    }
}

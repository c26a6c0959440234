/*
 * Keeps one shared ExoPlayer disk cache and a data source factory that streams over HTTP while
 * writing what it reads into that cache. getCache builds the cache on first use and returns the
 * same instance afterwards, and every source from CacheDataSourceFactory reads through it.
 */
package app.paywall

import android.content.Context
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

object PlayerCache {
    private var cache: SimpleCache? = null
    private lateinit var evictor: LeastRecentlyUsedCacheEvictor
    private lateinit var databaseProvider: ExoDatabaseProvider

    /**
     * The Context matters only on the first call. The cache lives in an exoplayer folder under the
     * external cache directory, evicts least recently used content past 100 MB, and keeps its
     * index through a database provider tied to the application context. ExoPlayer allows a single
     * SimpleCache per folder, so the instance is kept and reused.
     */
    fun getCache(context: Context): SimpleCache {
        if (cache != null) {
            return cache!!
        }

        evictor = LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024) // 100MB
        databaseProvider = ExoDatabaseProvider(context.applicationContext)

        val cacheDir = File(context.externalCacheDir, "exoplayer")
        cacheDir.mkdirs()

        cache = SimpleCache(cacheDir, evictor, databaseProvider)
        return cache!!
    }

    open class CacheDataSourceFactory(
        private val context: Context,
        private val maxCacheSize: Long,
        private val upstreamFactory: CacheDataSource.EventListener?
    ) : DataSource.Factory {

        private val cacheDataSourceFactory = DefaultHttpDataSource.Factory()

        override fun createDataSource(): DataSource {
            // Cache hits are read with FileDataSource, and misses go to a new HTTP source and are
            // written back through CacheDataSink, which takes maxCacheSize as its fragment size.
            // The flags make a read wait while another reader holds the same range, and fall back
            // to the network when reading the cache fails.
            val cacheDataSource = CacheDataSource(
                getCache(context),
                cacheDataSourceFactory.createDataSource(),
                FileDataSource(),
                CacheDataSink(getCache(context), maxCacheSize),
                CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                upstreamFactory
            )
            return CachedDataSource(cacheDataSource)
        }

        /**
         * Passes every call to the wrapped CacheDataSource and changes only the DataSpec given to
         * open.
         */
        class CachedDataSource(val cacheDataSource: CacheDataSource):DataSource{
            /**
             * The and with the inverted flag clears that one bit and leaves every other flag as
             * given.
             */
            override fun open(dataSpec: DataSpec): Long {
                // also cache requests whose length is unknown
                val newDataSpec = dataSpec.buildUpon()
                    .setFlags(dataSpec.flags and DataSpec.FLAG_DONT_CACHE_IF_LENGTH_UNKNOWN.inv())
                    .build()
                return cacheDataSource.open(newDataSpec)
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                return cacheDataSource.read(buffer, offset, length)
            }

            override fun close() {
                cacheDataSource.close()
            }

            override fun getUri(): android.net.Uri? {
                return cacheDataSource.uri
            }

            override fun addTransferListener(transferListener: TransferListener) {
                cacheDataSource.addTransferListener(transferListener)
            }

        }

    }
}

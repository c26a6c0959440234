/*
 * Holds what every module shares: the application context, the configuration, two key-value
 * stores, the HTTP cache folder and the coroutine scope that requests run in. Work launched in
 * this scope runs on the IO dispatcher under one SupervisorJob, and responseDispatcher refers to
 * the main thread. Subclasses supply the module accessors. cancel acts on the shared job, and
 * clearCache empties the cache of the HTTP client built for this configuration and folder.
 */
package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.modules.AdsCampaignModule
import com.zendelix.sdk.modules.AvalancheReportModule
import com.zendelix.sdk.modules.CategoryModule
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.modules.ImageModule
import com.zendelix.sdk.modules.MapModule
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.modules.PlatformDataModule
import com.zendelix.sdk.modules.ProjectModule
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.modules.WeatherModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.contents.ContentsModule
import java.io.File
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

/**
 * The SDK's state shared by all modules: context, configuration, data stores, HTTP cache folder and
 * the coroutine job and dispatchers that requests run on.
 */
public abstract class OABase(context: Context, configuration: Configuration) : CoroutineScope {

    /**
     * The application context keeps an Activity from being held for the lifetime of this object;
     * the given context is used only when that is null.
     */
    public val context: Context = context.applicationContext ?: context

    public val configuration: Configuration = configuration

    /**
     * A store from the configuration takes precedence. The lambda uses this.context because plain
     * context inside an initializer would refer to the constructor parameter, not the application
     * context.
     */
    public val dataStore: DataStore = configuration.dataStore
        ?: SharedPreferencesDataStore { this.context.getSharedPreferences("com.zendelix.sdk", Context.MODE_PRIVATE) }

    /**
     * Uses its own preferences file, so its keys never collide with those of dataStore.
     */
    public val encryptedDataStore: DataStore = configuration.encryptedDataStore
        ?: SharedPreferencesDataStore { this.context.getSharedPreferences("com.zendelix.sdk.secure", Context.MODE_PRIVATE) }

    /**
     * A getter: a new File is built on every access, and the folder is not created here.
     */
    public val cacheDir: File get() = File(context.cacheDir, "oa-http")

    /**
     * With a SupervisorJob, one failing request neither cancels the job nor its sibling requests.
     */
    public val job: CompletableJob = SupervisorJob()
    public val workDispatcher: CoroutineDispatcher = Dispatchers.IO
    public val responseDispatcher: CoroutineDispatcher = Dispatchers.Main
    /**
     * Coroutines launched in this scope without a dispatcher of their own run on IO as children of
     * job.
     */
    override val coroutineContext: CoroutineContext get() = job + workDispatcher

    /** Cancels the requests running on this instance; later requests still run. */
    public fun cancel(): Unit = job.cancelChildren()

    /** Empties the HTTP cache of this configuration. */
    public open fun clearCache() {
        // The client is looked up with this configuration and folder. If that client has no cache,
        // the safe call skips eviction.
        HttpClientHelper.getHttpClient(configuration, cacheDir).cache?.evictAll()
    }

    public abstract fun contents(): ContentsModule
    public abstract fun community(): CommunityModule
    public abstract fun project(): ProjectModule
    public abstract fun category(): CategoryModule
    public abstract fun map(): MapModule
    public abstract fun search(): SearchModule
    public abstract fun weather(): WeatherModule
    public abstract fun nearby(): NearbyModule
    public abstract fun adsCampaign(): AdsCampaignModule
    public abstract fun avalancheReport(): AvalancheReportModule
    public abstract fun carousel(): CarouselModule
    public abstract fun contentReach(): ContentReachModule
    public abstract fun image(): ImageModule
    public abstract fun platformData(): PlatformDataModule

    /**
     * A static flag: setting it affects every instance.
     */
    public companion object {
        /** Logs the HTTP cache decisions of the CachingInterceptor. */
        @JvmField
        public var LOG_HTTP_CACHING: Boolean = false
    }
}

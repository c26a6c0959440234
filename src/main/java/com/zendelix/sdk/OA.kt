/*
 * Is the concrete SDK entry point: each accessor returns the module mock registered in the
 * configuration for that module's interface, and otherwise builds a new API object. Each new
 * object is bound to this instance and its configuration. Without a mock, every call creates a
 * fresh object, so a caller that wants one instance must keep it. The one-argument constructor
 * reads the configuration from the app manifest. It fails with an IllegalArgumentException when
 * none is found, before any base state is set up.
 */
package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.adscampaign.AdsCampaignApi
import com.zendelix.sdk.api.avalanchereport.AvalancheReportApi
import com.zendelix.sdk.api.carousel.CarouselApi
import com.zendelix.sdk.api.category.CategoryApi
import com.zendelix.sdk.api.community.CommunityApi
import com.zendelix.sdk.api.contentreach.ContentReachApi
import com.zendelix.sdk.api.contents.ContentsApi
import com.zendelix.sdk.api.image.ImgOAStatic
import com.zendelix.sdk.api.map.MapApi
import com.zendelix.sdk.api.nearby.NearbyApi
import com.zendelix.sdk.api.platformdata.PlatformDataApiX
import com.zendelix.sdk.api.project.ProjectApi
import com.zendelix.sdk.api.search.SearchApi
import com.zendelix.sdk.api.weather.WeatherApi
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

/**
 * Access to the SDK's modules. A module mock registered in the configuration is returned first.
 */
public open class OA(context: Context, configuration: Configuration) : OABase(context, configuration) {

    /**
     * requireNotNull throws IllegalArgumentException with this message when ManifestReader returns
     * null.
     */
    public constructor(context: Context) : this(context, requireNotNull(ManifestReader.getConfiguration(context)) {
        "Configuration must not be null"
    })

    /**
     * The lookup is keyed by the module interface, so each accessor checks only its own mock, and
     * the interface is the type it must be registered under.
     */
    override fun contents(): ContentsModule = configuration.getModuleMock(ContentsModule::class.java) ?: ContentsApi(this, configuration)
    override fun community(): CommunityModule = configuration.getModuleMock(CommunityModule::class.java) ?: CommunityApi(this, configuration)
    override fun project(): ProjectModule = configuration.getModuleMock(ProjectModule::class.java) ?: ProjectApi(this, configuration)
    override fun category(): CategoryModule = configuration.getModuleMock(CategoryModule::class.java) ?: CategoryApi(this, configuration)
    override fun map(): MapModule = configuration.getModuleMock(MapModule::class.java) ?: MapApi(this, configuration)
    override fun search(): SearchModule = configuration.getModuleMock(SearchModule::class.java) ?: SearchApi(this, configuration)
    override fun weather(): WeatherModule = configuration.getModuleMock(WeatherModule::class.java) ?: WeatherApi(this, configuration)
    override fun nearby(): NearbyModule = configuration.getModuleMock(NearbyModule::class.java) ?: NearbyApi(this, configuration)
    override fun adsCampaign(): AdsCampaignModule = configuration.getModuleMock(AdsCampaignModule::class.java) ?: AdsCampaignApi(this, configuration)
    override fun avalancheReport(): AvalancheReportModule = configuration.getModuleMock(AvalancheReportModule::class.java) ?: AvalancheReportApi(this, configuration)
    override fun carousel(): CarouselModule = configuration.getModuleMock(CarouselModule::class.java) ?: CarouselApi(this, configuration)
    override fun contentReach(): ContentReachModule = configuration.getModuleMock(ContentReachModule::class.java) ?: ContentReachApi(this, configuration)
    /**
     * Same pattern as above; these fallbacks are built from the same two arguments as the other
     * API classes.
     */
    override fun image(): ImageModule = configuration.getModuleMock(ImageModule::class.java) ?: ImgOAStatic(this, configuration)
    override fun platformData(): PlatformDataModule = configuration.getModuleMock(PlatformDataModule::class.java) ?: PlatformDataApiX(this, configuration)

    /**
     * A single static slot seen by every OA instance; whatever is stored last is what all readers
     * see.
     */
    public companion object {
        /** The configuration read from the manifest, shared by later [ManifestReader] calls. */
        @JvmStatic
        public var sharedConfiguration: Configuration? = null
    }
}

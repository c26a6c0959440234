/*
 * Builds the SDK entry point. Before the base class is constructed, createConfiguration layers
 * developer preferences, app resources and device locales onto the given configuration, picks the
 * API server and its credentials, and wraps a caching request delegate in request transformers.
 * The init block then gives this instance to the local data sources and request delegate held by
 * the configuration, because they were created before it existed. Each module accessor returns the
 * mock registered for that module type, or else builds a new API object on every call, so callers
 * that keep state should hold on to the instance they get.
 */
package com.zendelix.sdk

import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.preference.PreferenceManager
import com.zendelix.sdk.api.pelvanix.PelvaNixApi
import com.zendelix.sdk.api.community.CommunityApiX
import com.zendelix.sdk.api.filter.FilterApiX
import com.zendelix.sdk.api.iap.InAppPurchasesApi
import com.zendelix.sdk.api.navigation.NavigationApi
import com.zendelix.sdk.api.platformdata.PlatformDataApiX
import com.zendelix.sdk.api.project.ProjectApiX
import com.zendelix.sdk.api.pushnotification.PushNotificationApi
import com.zendelix.sdk.api.requests.AppStateRequestTransformer
import com.zendelix.sdk.api.requests.CmsRequestDelegate
import com.zendelix.sdk.api.requests.DebugParametersRequestTransformer
import com.zendelix.sdk.api.requests.PlatformSessionIdRequestTransformer
import com.zendelix.sdk.api.requests.RLocRequestTransformer
import com.zendelix.sdk.api.requests.TokenRequestTransformer
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate
import com.zendelix.sdk.api.routing.RoutingApi
import com.zendelix.sdk.api.socialshareimage.SocialShareImageApi
import com.zendelix.sdk.api.staticmap.StaticMapApi
import com.zendelix.sdk.api.sync.LocalAdsCampaignDataSource
import com.zendelix.sdk.api.sync.LocalCommunityDataSource
import com.zendelix.sdk.api.sync.LocalContentReachDataSource
import com.zendelix.sdk.api.sync.LocalContentsDataSource
import com.zendelix.sdk.api.sync.LocalNavigationDataSource
import com.zendelix.sdk.api.sync.LocalNearbyDataSource
import com.zendelix.sdk.api.sync.LocalProjectDataSource
import com.zendelix.sdk.api.sync.LocalWeatherDataSource
import com.zendelix.sdk.api.util.UtilImpl
import com.zendelix.sdk.modules.PelvaNixModule
import com.zendelix.sdk.modules.CommunityModuleX
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.modules.InAppPurchasesModule
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.PlatformDataModuleX
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.modules.PushNotificationModule
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.modules.SocialShareImageModule
import com.zendelix.sdk.modules.StaticMapModule
import com.zendelix.sdk.modules.UtilModule
import de.geomobile.tourinfo.R
import okhttp3.Credentials
import java.util.Locale

/**
 * The main application service.
 *
 * This is the central access point to the SDK. Every functionality is provided by one
 * of its modules, e.g. [OAX.projectX] or [OAX.routing].
 */
public class OAX @JvmOverloads constructor(
    context: Context,
    configuration: Configuration = requireNotNull(ManifestReader.getConfiguration(context)) {
        "Configuration must not be null"
    }
) : OA(context, createConfiguration(context, configuration)) {

    // Runs after the base constructor, so the configuration here is the one built by
    // createConfiguration; its data sources were created without an OA reference and get it now.
    // The `as T?` casts pass null through, but a non-null entry of another type throws
    // ClassCastException.
    init {
        (this.configuration.requestDelegate as OARequestDelegate?)?.setOA(this)

        (this.configuration.contentsDataSource as LocalContentsDataSource?)?.setOA(this)
        (this.configuration.communityDataSource as LocalCommunityDataSource?)?.setOA(this)
        (this.configuration.contentReachDataSource as LocalContentReachDataSource?)?.setOA(this)
        (this.configuration.weatherDataSource as LocalWeatherDataSource?)?.setOA(this)
        (this.configuration.nearbyDataSource as LocalNearbyDataSource?)?.oa = this
        (this.configuration.adsCampaignDataSource as LocalAdsCampaignDataSource?)?.oa = this
    }

    // Clears the base caches first, then evicts everything from the ApiCache instance for this
    // context.
    override fun clearCache() {
        super.clearCache()
        ApiCache.instance(context).evictAll()
    }

    // Api services

    /**
     * Navigation module.
     */
    public fun navigation(): NavigationModule {
        // Unlike the other modules, navigation gets a derived configuration with connect, write
        // and read timeouts of 60000 each, plus its own LocalNavigationDataSource; a registered
        // mock skips all of this.
        return configuration.getModuleMock(NavigationModule::class.java) ?: NavigationApi(
            this,
            configuration
                .newBuilder()
                .connectTimeout(60000L)
                .writeTimeout(60000L)
                .readTimeout(60000L)
                .build(),
            LocalNavigationDataSource().apply {
                // The data source needs the OA reference before NavigationApi can use it, so it is
                // set inside apply, ahead of the constructor call.
                setOA(this@OAX)
            })
    }

    /**
     * A project module.
     */
    public fun projectX(): ProjectModuleX = configuration.getModuleMock(ProjectModuleX::class.java)
        ?: ProjectApiX(
            this,
            configuration,
            LocalProjectDataSource()
                .apply {
                    // As for navigation, the local project source gets this instance before
                    // ProjectApiX receives it.
                    setOA(this@OAX)
                }
        )

    // Modules

    /**
     * PelvaNix module.
     */
    public fun pelvaNix(): PelvaNixModule = configuration.getModuleMock(PelvaNixModule::class.java) ?: PelvaNixApi(this, configuration)

    /**
     * Community module.
     */
    public fun communityX(): CommunityModuleX = configuration.getModuleMock(CommunityModuleX::class.java) ?: CommunityApiX(this, configuration)

    /**
     * Filter module.
     */
    public fun filterX(): FilterModule = configuration.getModuleMock(FilterModule::class.java) ?: FilterApiX(this, configuration)

    /**
     * In-app purchases module.
     */
    public fun inAppPurchases(): InAppPurchasesModule = configuration.getModuleMock(InAppPurchasesModule::class.java) ?: InAppPurchasesApi(this, configuration)

    /**
     * Platform data module.
     */
    public fun platformDataX(): PlatformDataModuleX = configuration.getModuleMock(PlatformDataModuleX::class.java) ?: PlatformDataApiX(this, configuration)

    /**
     * Push notifications module
     */
    public fun pushNotification(): PushNotificationModule = configuration.getModuleMock(PushNotificationModule::class.java)
        ?: PushNotificationApi(this, configuration)

    /**
     * Routing module.
     */
    public fun routing(): RoutingModule = configuration.getModuleMock(RoutingModule::class.java) ?: RoutingApi(this, configuration)

    /**
     * Social share image module.
     */
    public fun socialShareImage(): SocialShareImageModule = configuration.getModuleMock(SocialShareImageModule::class.java)
        ?: SocialShareImageApi(this, configuration)

    /**
     * Static map module.
     */
    public fun staticMap(): StaticMapModule = configuration.getModuleMock(StaticMapModule::class.java) ?: StaticMapApi(this, configuration)

    /**
     * Util module.
     */
    public fun util(): UtilModule = configuration.getModuleMock(UtilModule::class.java) ?: UtilImpl(this, configuration)

    public companion object {
        // Joins the app name, the SDK build string, a fixed platform tag, the device model, the
        // Android release and the default locale's language, e.g. "<app>/<build> (trailhub;
        // <model>; Android 14; de)".
        @JvmStatic
        public fun userAgent(context: Context): String = context.getString(R.string.app_name) + "/" + "3.12.0-3322686" + " (" + "trailhub; " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; " + Locale.getDefault()
            .language + ")"

        /** @suppress */
        public const val API_CREDENTIALS_USERNAME: String = "<api-username>"

        /** @suppress */
        public const val API_CREDENTIALS_PASSWORD: String = "<api-password>"

        // On Android N and later, lists the user's preferred locales in preference order; older
        // releases expose only one default locale, so the list then has exactly one entry.
        private fun deviceLocales(): List<Locale> {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getAdjustedDefault moves the current default locale to the first position, so
                // the first entry matches Locale.getDefault().
                val locales = LocaleList.getAdjustedDefault()
                val list: MutableList<Locale> = ArrayList<Locale>()
                for (i in 0 until locales.size()) {
                    list.add(locales[i])
                }
                list
            } else {
                listOf(Locale.getDefault())
            }
        }

        // Runs before the OAX instance exists, so the data sources are created here without an OA
        // reference and are linked in the init block.
        private fun createConfiguration(context: Context, configuration: Configuration): Configuration {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // A developer switch in the default preferences gates the override; when the switch is
            // off or no URL is stored, apiServer stays null and the configured server is kept.
            val apiServer: Configuration.ApiServer? = if (sharedPreferences.getBoolean(context.getString(R.string.customApiServerEnabled), false)) {
                sharedPreferences.getString(context.getString(R.string.apiServerUrl), null)?.let { apiServerUrl ->

                    val default = context.getString(R.string.developerApiServerDefault)

                    // Selecting the default entry means no override, the same as leaving the
                    // switch off.
                    if (apiServerUrl != default) {
                        val production = context.getString(R.string.developerApiServerProduction)
                        val approval = context.getString(R.string.developerApiServerApproval)
                        val development = context.getString(R.string.developerApiServerDevelopment)
                        val other = context.getString(R.string.developerApiServerOther)

                        // The stored value is compared with the resource strings of the four known
                        // choices; any other value yields null and therefore no override.
                        when (apiServerUrl) {
                            production -> Configuration.ApiServer.production()
                            approval -> Configuration.ApiServer.approval()
                            development -> Configuration.ApiServer.development()
                            // The free-form choice also needs a URL in a second preference;
                            // without that URL the result is null and no override happens.
                            other -> {
                                sharedPreferences.getString(
                                    context.getString(R.string.developerApiServerOtherUrl),
                                    null
                                )?.let {
                                    Configuration.ApiServer.other(it)
                                }
                            }
                            else -> null
                        }
                    } else null
                }
            } else null

            // Each lambda tests the request it is given. The token and debug-parameter
            // transformers accept every request. The RLoc one accepts only API names starting with
            // geosearch/regions or suggest, and the platform-session one only tracing/aspect. A
            // path from which no API name can be extracted matches neither.
            val transformers: List<WrapAndTransformRequestDelegate.RequestTransformer> = listOf(
                AppStateRequestTransformer(),
                TokenRequestTransformer { true },
                RLocRequestTransformer { request ->
                    CmsRequestDelegate.extractApiName(request.url.encodedPath)?.let { apiName ->
                        apiName.startsWith("geosearch/regions") || apiName.startsWith("suggest")
                    } ?: false
                },
                DebugParametersRequestTransformer(context) { true },
                PlatformSessionIdRequestTransformer { request ->
                    CmsRequestDelegate.extractApiName(request.url.encodedPath)?.let { apiName ->
                        apiName.startsWith("tracing/aspect")
                    } ?: false
                },
            )

            // The resource flag decides whether CmsRequestDelegate sits between the transformers
            // and the ApiCache delegate; in both cases the transformers form the outer layer.
            val requestDelegate: WrapAndTransformRequestDelegate = if (context.resources.getBoolean(R.bool.cmsRequestDelegate)) {
                WrapAndTransformRequestDelegate(
                    CmsRequestDelegate(ApiCacheRequestDelegate(context)),
                    transformers
                )
            } else {
                WrapAndTransformRequestDelegate(
                    ApiCacheRequestDelegate(context),
                    transformers
                )
            }

            // Replaces any user agent, locale, device locales, request delegate and data sources
            // set in the passed configuration. The locale comes from the systemLanguageCode
            // resource tag, not from the device.
            val configurationBuilder = configuration.newBuilder()
                .userAgent(userAgent(context))
                .locale(Locale.forLanguageTag(context.resources.getString(R.string.systemLanguageCode)))
                .deviceLocales(deviceLocales())
                .requestDelegate(requestDelegate)
                .contentsDataSource(LocalContentsDataSource())
                .communityDataSource(LocalCommunityDataSource())
                .contentReachDataSource(LocalContentReachDataSource())
                .weatherDataSource(LocalWeatherDataSource())
                .nearbyDataSource(LocalNearbyDataSource())
                .adsCampaignDataSource(LocalAdsCampaignDataSource())
                .locationDataSource(OALocationDataSource(context))

            // Only a chosen server that differs from the configured one is applied; choosing the
            // server already in use leaves the builder and its credentials unchanged.
            apiServer?.let {
                if (it.value != configuration.apiServer.value) {
                    // Approval and development servers take the configured credentials, or a
                    // basic-auth value built from the companion constants when none are set; the
                    // production and free-form servers get null credentials.
                    if (it.isApproval() || it.isDevelopment()) {
                        val baseCredentials = configuration.credentials
                            ?: Credentials.basic(API_CREDENTIALS_USERNAME, API_CREDENTIALS_PASSWORD)
                        configurationBuilder.apiServer(it, baseCredentials)
                    } else {
                        configurationBuilder.apiServer(it, null)
                    }
                }
            }

            // A server other than the known ones also takes the requests to the routing and
            // navigation hosts, over plain http.
            return configurationBuilder.build().let { built ->
                if (!built.apiServer.isOther()) built
                else built.newBuilder().requestDelegate(HostRewriteRequestDelegate("http://" + built.apiServer.value, requestDelegate)).build()
            }
        }
    }
}

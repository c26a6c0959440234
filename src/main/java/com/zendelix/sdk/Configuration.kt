package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import com.zendelix.sdk.modules.AdsCampaignModule
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.modules.WeatherModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.utils.CollectionUtils

import java.util.Locale

/**
 * The configuration defines all necessary parameters for the SDK.
 *
 * *Important:* The configuration requires an API key and project ID.
 *
 * !This class is immutable!
 */
public class Configuration
/**
 * Required values are checked by the property initializers below, which run in declaration order:
 * apiServer first, then projectId, then apiKey. When several are missing, only the first one in
 * that order is reported.
 */
private constructor(builder: Builder) {

    /**
     * The host name of the server the SDK talks to.
     */
    public class ApiServer private constructor(public val value: String) {
        /**
         * ApiServer has no equals override, so two instances with the same host are not equal
         * under ==. The is* checks compare the host string instead, so
         * other("mobile.zendelix.com").isProduction() returns true.
         */
        fun isApproval() = approval().value == value

        fun isDevelopment() = development().value == value

        /**
         * This is true for any host that differs from the three predefined ones. A predefined host
         * passed through other() does not count as other.
         */
        fun isOther() = !isProduction() && !isApproval() && !isDevelopment()

        fun isProduction() = production().value == value

        /**
         * Each factory call creates a new instance. Use the is* checks or value to compare
         * servers, never identity.
         */
        companion object {
            @JvmStatic
            fun approval(): ApiServer = ApiServer(value = "approval.zendelix.com")

            @JvmStatic
            fun production(): ApiServer = ApiServer(value = "mobile.zendelix.com")

            @JvmStatic
            fun development(): ApiServer = ApiServer(value = "testing.zendelix.com")

            @JvmStatic
            fun other(server: String): ApiServer = ApiServer(value = server)
        }
    }

    public class Builder {
        /**
         * Defaults to production. It can be set to null through apiServer(null), but build() then
         * throws.
         */
        internal var apiServer: ApiServer? = ApiServer.production()
        internal var projectId: String? = null
        internal var credentials: String? = null
        internal var apiKey: String? = null
        /**
         * The default is read when the Builder is created, not when build() runs. A later change
         * to the process default does not reach this builder.
         */
        internal var locale: Locale = Locale.getDefault()
        internal var deviceLocales: List<Locale> = emptyList()
        /**
         * The default is a StackedLogger built with no arguments.
         */
        internal var logger: Logger = StackedLogger()
        internal var requestDelegate: RequestDelegate? = null
        internal var contentsDataSource: ContentsModule.DataSource? = null
        internal var communityDataSource: CommunityModule.DataSource? = null
        internal var contentReachDataSource: ContentReachModule.DataSource? = null
        internal var weatherDataSource: WeatherModule.DataSource? = null
        internal var nearbyDataSource: NearbyModule.DataSource? = null
        internal var adsCampaignDataSource: AdsCampaignModule.DataSource? = null
        internal var writeTimeout: Long? = null
        internal var readTimeout: Long? = null
        internal var connectTimeout: Long? = null
        internal var userAgent: String? = null
        internal var locationDataSource: LocationDataSource? = null
        internal var moduleMockRegistry: ModuleMockRegistry? = null
        internal var dataStore: DataStore? = null
        internal var encryptedDataStore: DataStore? = null
        internal var country: String? = null

        /**
         * Callers get a fresh builder through Configuration.builder(); this constructor is
         * internal.
         */
        internal constructor()

        /**
         * Copies every field back out of an existing configuration, including the fields that
         * toString() leaves out. Data sources, stores, the registry and the logger are the same
         * object references, so they end up shared between the old and the new configuration.
         */
        internal constructor(configuration: Configuration) {
            apiServer = configuration.apiServer
            projectId = configuration.projectId
            credentials = configuration.credentials
            apiKey = configuration.apiKey
            locale = configuration.locale
            // This goes through CollectionUtils.safeCopy in the same way the Configuration
            // constructor does.
            deviceLocales = CollectionUtils.safeCopy(configuration.deviceLocales)
            requestDelegate = configuration.requestDelegate
            contentsDataSource = configuration.contentsDataSource
            communityDataSource = configuration.communityDataSource
            contentReachDataSource = configuration.contentReachDataSource
            weatherDataSource = configuration.weatherDataSource
            nearbyDataSource = configuration.nearbyDataSource
            adsCampaignDataSource = configuration.adsCampaignDataSource
            writeTimeout = configuration.writeTimeout
            readTimeout = configuration.readTimeout
            connectTimeout = configuration.connectTimeout
            userAgent = configuration.userAgent
            locationDataSource = configuration.locationDataSource
            moduleMockRegistry = configuration.moduleMockRegistry
            dataStore = configuration.dataStore
            encryptedDataStore = configuration.encryptedDataStore
            logger = configuration.logger
            country = configuration.country
        }

        /**
         * Create a configuration object.
         *
         * @return the Configuration object
         * @throws IllegalStateException if any of the required values [Configuration.apiServer], [Configuration.apiKey], [Configuration.projectId] is missing
         */
        public fun build(): Configuration = Configuration(this)

        /**
         * The server to use. See [Configuration.ApiServer] for predefined values.
         */
        public fun apiServer(apiServer: ApiServer?,
                             credentials: String? = null
        ): Builder {
            // Credentials are always replaced together with the server. The one-argument overload
            // passes null here, so it clears credentials set by an earlier call.
            this.apiServer = apiServer
            this.credentials = credentials
            return this
        }

        /**
         * The server to use. See [Configuration.ApiServer] for predefined values.
         */
        public fun apiServer(server: ApiServer?): Builder = apiServer(apiServer = server)

        /**
         * The project ID.
         */
        public fun projectId(projectId: String?): Builder {
            this.projectId = projectId
            return this
        }

        /**
         * The API key.
         */
        public fun apiKey(apiKey: String?): Builder {
            this.apiKey = apiKey
            return this
        }

        /**
         * The default locale of the SDK.
         */
        public fun locale(locale: Locale): Builder {
            this.locale = locale
            return this
        }

        /**
         * List of fallback locales for the SDK.
         */
        public fun deviceLocales(deviceLocales: List<Locale>): Builder {
            // The list is stored as passed. It goes through CollectionUtils.safeCopy only when
            // build() runs.
            this.deviceLocales = deviceLocales
            return this
        }

        /**
         * The logger being used.
         */
        public fun logger(logger: Logger): Builder {
            this.logger = logger
            return this
        }

        /**
         * Assign multiple loggers. All loggers will be used simultaneously.
         */
        public fun loggers(vararg loggers: Logger): Builder {
            // This replaces any logger set before, including one from logger(). With no arguments
            // it installs a StackedLogger over an empty list.
            this.logger = StackedLogger(loggers.toList())
            return this
        }

        /**
         * The request delegate.
         */
        public fun requestDelegate(requestDelegate: RequestDelegate?): Builder {
            this.requestDelegate = requestDelegate
            return this
        }

        /**
         * Assign a [ContentsModule.DataSource].
         */
        public fun contentsDataSource(contentsDataSource: ContentsModule.DataSource?): Builder {
            this.contentsDataSource = contentsDataSource
            return this
        }

        /**
         * Assign a [CommunityModule.DataSource].
         */
        public fun communityDataSource(communityDataSource: CommunityModule.DataSource?): Builder {
            this.communityDataSource = communityDataSource
            return this
        }

        /**
         * Assign a [ContentReachModule.DataSource].
         */
        public fun contentReachDataSource(contentReachDataSource: ContentReachModule.DataSource?): Builder {
            this.contentReachDataSource = contentReachDataSource
            return this
        }

        /**
         * Assign a [WeatherModule.DataSource].
         */
        public fun weatherDataSource(weatherDataSource: WeatherModule.DataSource?): Builder {
            this.weatherDataSource = weatherDataSource
            return this
        }

        /**
         * Assign a [NearbyModule.DataSource].
         */
        public fun nearbyDataSource(nearbyDataSource: NearbyModule.DataSource?): Builder {
            this.nearbyDataSource = nearbyDataSource
            return this
        }

        /**
         * Assign a [AdsCampaignModule.DataSource].
         */
        public fun adsCampaignDataSource(adsCampaignDataSource: AdsCampaignModule.DataSource?): Builder {
            this.adsCampaignDataSource = adsCampaignDataSource
            return this
        }

        /**
         * The write timeout is used when sending data.
         */
        public fun writeTimeout(writeTimeout: Long?): Builder {
            // Null leaves the timeout unset. No range or unit is checked here.
            this.writeTimeout = writeTimeout
            return this
        }

        /**
         * The read timeout is used when reading data.
         */
        public fun readTimeout(readTimeout: Long?): Builder {
            this.readTimeout = readTimeout
            return this
        }

        /**
         * The connect timeout is used on connection initialisation.
         */
        public fun connectTimeout(connectTimeout: Long?): Builder {
            this.connectTimeout = connectTimeout
            return this
        }

        /**
         * The value of the User-Agent header field.
         */
        public fun userAgent(userAgent: String?): Builder {
            this.userAgent = userAgent
            return this
        }

        /**
         * Assign a [LocationDataSource] that will be used by the SDK to request locations.
         */
        public fun locationDataSource(locationDataSource: LocationDataSource?): Builder {
            this.locationDataSource = locationDataSource
            return this
        }

        /**
         * Assign a [ModuleMockRegistry] for this configuration.
         *
         * @param moduleMockRegistry The module mock registry.
         * @return The builder for method chaining.
         */
        public fun moduleMockRegistry(moduleMockRegistry: ModuleMockRegistry?): Builder {
            this.moduleMockRegistry = moduleMockRegistry
            return this
        }

        /**
         * Assign a [DataStore] for this configuration.
         *
         * @param dataStore The data store to handle general data storage.
         * @return The builder for method chaining.
         */
        public fun dataStore(dataStore: DataStore?): Builder {
            this.dataStore = dataStore
            return this
        }

        /**
         * Assign a [DataStore] for this configuration.
         *
         * @param encryptedDataStore The data store to handle sensitive data storage.
         * @return The builder for method chaining.
         */
        public fun encryptedDataStore(encryptedDataStore: DataStore?): Builder {
            this.encryptedDataStore = encryptedDataStore
            return this
        }

        /**
         * Register the [MockProvider] that provides an implementation of type [T] for the module class [moduleClass].
         *
         * @param moduleClass The module class.
         * @param mockProvider The mock provider.
         * @return The builder for method chaining.
         */
        public fun <T : BaseModule> registerMockProvider(moduleClass: Class<T>,
                                                         mockProvider: MockProvider<T>
        ): Builder {
            // When a registry exists, it is extended through newBuilder() so the providers already
            // registered are kept. Otherwise a new registry is started. The result is rebuilt and
            // reassigned on every call.
            val builder = moduleMockRegistry?.newBuilder() ?: ModuleMockRegistry.builder()

            moduleMockRegistry = builder
                .registerProvider(moduleClass, mockProvider)
                .build()

            return this
        }

        /**
         * Unregister the [MockProvider] that provides an implementation of type [T] for the module class [moduleClass].
         *
         * @param moduleClass The module class.
         * @return The builder for method chaining.
         */
        public fun <T : BaseModule> unregisterMockProvider(moduleClass: Class<T>): Builder {
            // Without a registry this is a no-op and moduleMockRegistry stays null.
            moduleMockRegistry = moduleMockRegistry?.newBuilder()
                ?.unregisterProvider(moduleClass)
                ?.build()

            return this
        }

        /**
         * Assign a two-letter country code as per ISO 3166-1.
         */
        public fun country(country: String?): Builder {
            // The value is stored without checking its length or case.
            this.country = country
            return this
        }
    }

    // A null here makes build() throw IllegalStateException instead of producing a configuration
    // without a server.
    public val apiServer: ApiServer = builder.apiServer
        ?: throw IllegalStateException("Error creating configuration: apiServer must not be null")

    /**
     * Optional credentials for the [apiServer].
     */
    public val credentials: String? = builder.credentials

    /**
     * The project ID.
     */
    public val projectId: String = builder.projectId
        ?: throw IllegalStateException("Error creating configuration: projectId must not be null")

    /**
     * The API key.
     */
    public val apiKey: String = builder.apiKey
        ?: throw IllegalStateException("Error creating configuration: apiKey must not be null")

    /**
     * The default locale of the SDK.
     *
     * It defaults to OS' preferred locale.
     */
    public val locale: Locale = builder.locale

    /**
     * List of fallback locales for the SDK.
     */
    public val deviceLocales: List<Locale> = CollectionUtils.safeCopy(builder.deviceLocales)

    /**
     * The request delegate.
     */
    public val requestDelegate: RequestDelegate? = builder.requestDelegate

    /**
     * The [ContentsModule.DataSource] used by the contents module.
     */
    public val contentsDataSource: ContentsModule.DataSource? = builder.contentsDataSource

    /**
     * The [CommunityModule.DataSource] used by the community module.
     */
    public val communityDataSource: CommunityModule.DataSource? = builder.communityDataSource

    /**
     * The [ContentReachModule.DataSource] used by the content reach module.
     */
    public val contentReachDataSource: ContentReachModule.DataSource? = builder.contentReachDataSource

    /**
     * The [WeatherModule.DataSource] used by the weather module.
     */
    public val weatherDataSource: WeatherModule.DataSource? = builder.weatherDataSource

    /**
     * The [NearbyModule.DataSource] used by the nearby module.
     */
    public val nearbyDataSource: NearbyModule.DataSource? = builder.nearbyDataSource

    /**
     * The [AdsCampaignModule.DataSource] used by the ads campaign module.
     */
    public val adsCampaignDataSource: AdsCampaignModule.DataSource? = builder.adsCampaignDataSource

    /**
     * The write timeout is used when sending data.
     */
    public val writeTimeout: Long? = builder.writeTimeout

    /**
     * The read timeout is used when reading data.
     */
    public val readTimeout: Long? = builder.readTimeout

    /**
     * The connect timeout is used on connection initialisation.
     */
    public val connectTimeout: Long? = builder.connectTimeout

    /**
     * The User-Agent set to this header field.
     */
    public val userAgent: String? = builder.userAgent

    /**
     * A [LocationDataSource] that can be used to get the current location.
     */
    public val locationDataSource: LocationDataSource? = builder.locationDataSource

    /**
     * A [ModuleMockRegistry] that stores mocks and the [MockProvider]s that create them.
     */
    public val moduleMockRegistry: ModuleMockRegistry? = builder.moduleMockRegistry

    /**
     * A [DataStore] instance that holds the data of the SDK.
     */
    public val dataStore: DataStore? = builder.dataStore

    /**
     * A [DataStore] instance that holds sensitive data of the SDK.
     */
    public val encryptedDataStore: DataStore? = builder.encryptedDataStore

    /**
     * The [Logger] used for internal logging.
     */
    public val logger: Logger = builder.logger

    /**
     * A two-letter country code according to ISO 3166-1
     */
    public val country: String? = builder.country

    /**
     * Derive a mock for module [T] from the registered [MockProvider]
     *
     * @param moduleClass The module class the mock is associated with.
     * @return The module mock or `null` if no [ModuleMockRegistry] is set.
     */
    public fun <T : BaseModule> getModuleMock(moduleClass: Class<T>): T? = moduleMockRegistry?.getModuleMock(moduleClass)

    // Data sources, stores, the mock registry, the logger, deviceLocales and country are left out
    // of this text.
    override fun toString(): String {
        return "Configuration(" +
                "apiServer=$apiServer, " +
                "credentials=${if (credentials != null) "***" else "null"}, " +
                "projectId=$projectId, " +
                "apiKey=***, " +
                "locale=$locale, " +
                "writeTimeout=$writeTimeout, " +
                "readTimeout=$readTimeout, " +
                "connectTimeout=$connectTimeout, " +
                "userAgent=$userAgent" +
                ")"
    }

    // The returned builder starts from this configuration's values. build() on it runs the
    // required-value checks again.
    public fun newBuilder(): Builder = Builder(this)

    // A fresh builder targets production with the default locale. projectId and apiKey must still
    // be set before build().
    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}

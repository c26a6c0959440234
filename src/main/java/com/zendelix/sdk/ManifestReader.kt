/*
 * Builds the SDK Configuration once per process and keeps it in OA.sharedConfiguration. A
 * configuration already set there wins. Otherwise the values come from the application manifest
 * metadata. readOAMetaData returns nothing unless both project id and API key are present. The
 * optional server type and credentials then adjust the builder.
 */
package com.zendelix.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

import com.zendelix.sdk.Configuration.ApiServer
import com.zendelix.sdk.logging.LogcatLogger

import okhttp3.Credentials

/**
 * A manifest reader for the `OA` class.
 */
object ManifestReader {

    private const val KEY_OA_PROJECT_ID = "com.zendelix.sdk.projectId"
    private const val KEY_OA_API_KEY = "com.zendelix.sdk.apiKey"
    private const val KEY_OA_API_SERVER = "com.zendelix.sdk.apiServer"
    private const val KEY_OA_API_USERNAME = "com.zendelix.sdk.username"
    private const val KEY_OA_API_PASSWORD = "com.zendelix.sdk.password"

    private const val VALUE_OA_API_SERVER_PRODUCTION = "production"
    private const val VALUE_OA_API_SERVER_APPROVAL = "approval"
    private const val VALUE_OA_API_SERVER_DEVELOPMENT = "development"

    /**
     * Reads the [Configuration] from various places. Initialization order is:
     * - [OA.getSharedConfiguration]
     * - metadata from application manifest
     */
    @JvmStatic
    fun getConfiguration(context: Context): Configuration? {
        // Later calls return here, because the built configuration is stored below.
        OA.sharedConfiguration?.let { return it }

        // Without both project id and API key, no configuration is built and nothing is cached.
        val metaData = readOAMetaData(context) ?: return null

        val builder = Configuration.builder()
            .projectId(metaData[0])
            .apiKey(metaData[1])

        // The server is set only when apiServer metadata exists; otherwise the builder keeps its
        // default.
        metaData[2]?.let { apiServerType ->
            builder.apiServer(
                when {
                    apiServerType.equals(VALUE_OA_API_SERVER_PRODUCTION, ignoreCase = true) ->
                        ApiServer.production()
                    apiServerType.equals(VALUE_OA_API_SERVER_APPROVAL, ignoreCase = true) ->
                        ApiServer.approval()
                    // Matching ignores case, so "Approval" selects approval(); any other string
                    // goes to other() unchanged.
                    apiServerType.equals(VALUE_OA_API_SERVER_DEVELOPMENT, ignoreCase = true) ->
                        ApiServer.development()
                    else -> ApiServer.other(apiServerType)
                },
                metaData[3]?.let { username ->
                    metaData[4]?.let { password ->
                        Credentials.basic(username, password)
                    }
                }
            )
        }

        builder.logger(LogcatLogger())
        val configuration = builder.build()

        // Caching here means the manifest is read at most once per successful build.
        OA.sharedConfiguration = configuration

        return configuration
    }

    /**
     * Might return a 5-element-array with projectId, apiKey and optional apiServer, username and password elements.
     */
    @Suppress("DEPRECATION")
    private fun readOAMetaData(context: Context): Array<String?>? {
        val metaData: Bundle = try {
            // Without metadata in the manifest, the reader returns null.
            val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            ai.metaData ?: return null
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return null
        }

        var projectId: String? = null
        var apiKey: String? = null
        var apiServerConfig: String? = null
        var username: String? = null
        var password: String? = null

        // Only the five known keys are picked up; any other metadata is ignored.
        for (key in metaData.keySet()) {
            when (key) {
                KEY_OA_API_KEY -> apiKey = metaData.getString(KEY_OA_API_KEY)
                KEY_OA_PROJECT_ID -> projectId = metaData.getString(key)
                KEY_OA_API_SERVER -> apiServerConfig = metaData.getString(KEY_OA_API_SERVER, null)
                KEY_OA_API_USERNAME -> username = metaData.getString(KEY_OA_API_USERNAME, null)
                KEY_OA_API_PASSWORD -> password = metaData.getString(KEY_OA_API_PASSWORD, null)
            }
        }

        // The array order, projectId, apiKey, server, username, password, is what getConfiguration
        // indexes by.
        return when {
            projectId == null -> null
            apiKey == null -> null
            else -> return arrayOf(projectId, apiKey, apiServerConfig, username, password)
        }
    }
}

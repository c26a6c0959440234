/*
 * Lists device, app and configuration facts and gives each one a readable label and a current
 * string value. The values come from Build constants, the shared SDK configuration, the repository
 * sync settings, connectivity and memory helpers and the power manager. getAllStatistics walks
 * every constant and gathers the values into a map, using an empty string wherever a value is
 * unavailable.
 */
package com.zendelix.sdk.api.util

import android.content.Context
import android.os.Build
import android.os.PowerManager

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.utils.ConnectivityUtils

enum class DeviceStatistic {

    ANDROID_API_LEVEL,
    ANDROID_RELEASE_NAME,
    API_HOSTNAME,
    APP_BUILD_VERSION_CODE,
    APP_BUILD_VERSION_NAME,
    APP_PACKAGE_NAME,
    BATTERY_LEVEL,
    DEVICE,
    DEVICE_MANUFACTURER,
    DEVICE_MODEL,
    LOCALE,
    IMAGE_SYNC_OVER_MOBILE_NETWORK,
    MEMORY_AVAILABLE,
    MEMORY_AVAILABLE_PERCENTAGE,
    MEMORY_TOTAL,
    NETWORK_AVAILABLE,
    NETWORK_IS_BAD,
    NETWORK_WIFI,
    POWER_SAVE_ACTIVE,
    RAM_AVAILABLE,
    RAM_THRESHOLD,
    RAM_IS_LOW,
    RAM_TOTAL;

    /**
     * Because the when is an exhaustive expression, adding a constant without a label fails to
     * compile.
     */
    val description: String
        get() {
            return when (this) {
                ANDROID_API_LEVEL -> "Android API-Level"
                ANDROID_RELEASE_NAME -> "Android API-Version-Number"
                API_HOSTNAME -> "API-Hostname"
                APP_BUILD_VERSION_CODE -> "App Version-Code"
                APP_BUILD_VERSION_NAME -> "App Version-Name"
                APP_PACKAGE_NAME -> "Package name"
                BATTERY_LEVEL -> "Battery level"
                DEVICE -> "Device"
                DEVICE_MANUFACTURER -> "Device manufacturer"
                DEVICE_MODEL -> "Device model"
                LOCALE -> "API locale"
                IMAGE_SYNC_OVER_MOBILE_NETWORK -> "Sync images with mobile data"
                MEMORY_AVAILABLE -> "Available memory size"
                MEMORY_AVAILABLE_PERCENTAGE -> "Available memory size in percent"
                MEMORY_TOTAL -> "Total memory size"
                NETWORK_AVAILABLE -> "Network available"
                NETWORK_IS_BAD -> "Is Network bad"
                NETWORK_WIFI -> "Is WIFI available"
                POWER_SAVE_ACTIVE -> "Power save mode activated"
                RAM_AVAILABLE -> "Available RAM"
                RAM_THRESHOLD -> "RAM threshold"
                RAM_IS_LOW -> "Is RAM low"
                RAM_TOTAL -> "Total RAM"
            }
        }

    /**
     * Returns null when a value cannot be read, such as no shared configuration for API_HOSTNAME
     * and LOCALE, or no PowerManager for POWER_SAVE_ACTIVE. Booleans are turned into strings with
     * toString.
     */
    fun getStatistic(context: Context): String? {
        return when (this) {
            ANDROID_API_LEVEL -> Build.VERSION.SDK_INT.toString()
            ANDROID_RELEASE_NAME -> Build.VERSION.RELEASE
            API_HOSTNAME -> OA.sharedConfiguration?.apiServer?.value
            // The version code and name are fixed literals here rather than read from the
            // installed package, so they change only when edited.
            APP_BUILD_VERSION_CODE -> "3322686"
            APP_BUILD_VERSION_NAME -> "3.12.0"
            APP_PACKAGE_NAME -> context.applicationInfo.packageName
            BATTERY_LEVEL -> MemoryUtils.batteryInfo(context).toString()
            DEVICE -> Build.DEVICE
            DEVICE_MANUFACTURER -> Build.MANUFACTURER
            DEVICE_MODEL -> Build.MODEL
            LOCALE -> OA.sharedConfiguration?.locale?.toString()
            // Reads the current boolean sync setting through the repository manager's indexed get.
            IMAGE_SYNC_OVER_MOBILE_NETWORK -> RepositoryManager.instance(context)[RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA].toString()
            MEMORY_AVAILABLE -> MemoryUtils.getAvailableInternalMemorySize(context)
            MEMORY_AVAILABLE_PERCENTAGE -> MemoryUtils.getAvailableInternalMemorySizeInPercent(context)
            MEMORY_TOTAL -> MemoryUtils.getTotalInternalMemorySize(context)
            NETWORK_AVAILABLE -> ConnectivityUtils.isNetworkAvailable(context).toString()
            NETWORK_IS_BAD -> ConnectivityUtils.isBadNetworkConnection(context).toString()
            NETWORK_WIFI -> ConnectivityUtils.isWifiAvailable(context).toString()
            // The as? cast and the safe calls yield null instead of throwing when the service is
            // missing.
            POWER_SAVE_ACTIVE -> (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode?.toString()
            RAM_AVAILABLE -> MemoryUtils.getAvailableRAMSize(context)
            RAM_THRESHOLD -> MemoryUtils.getRAMThreshold(context)
            RAM_IS_LOW -> MemoryUtils.isRAMLow(context).toString()
            RAM_TOTAL -> MemoryUtils.getTotalRAMSize(context)
        }
    }

    companion object {

        /**
         * Every constant becomes a key in declaration order, because associateWith keeps the order
         * of values(); a null value maps to an empty string.
         */
        @JvmStatic
        fun getAllStatistics(context: Context): Map<DeviceStatistic, String> =
            values().associateWith { it.getStatistic(context) ?: "" }

    }

}

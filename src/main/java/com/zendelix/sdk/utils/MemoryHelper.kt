/*
 * Wraps Android system services and the app's internal files directory to report battery level,
 * storage space and RAM state. Values come either as raw numbers or as strings formatted for
 * display by the platform Formatter.
 */
package com.zendelix.sdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.text.format.Formatter
import java.io.File

internal object MemoryHelper {

    private fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        // If the activity service is unavailable, the MemoryInfo is returned unfilled, keeping its
        // default field values.
        activityManager?.getMemoryInfo(memoryInfo)

        return memoryInfo
    }

    private fun formatSize(size: Long, context: Context): String =
        Formatter.formatFileSize(context, size)

    /**
     * Returns battery charge as a percentage, or 0 when the battery service is unavailable.
     */
    @JvmStatic
    fun batteryInfo(context: Context): Int =
        (context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)?.getIntProperty(
            BatteryManager.BATTERY_PROPERTY_CAPACITY
        ) ?: 0

    /**
     * Returns the bytes on the volume holding filesDir that are usable by this process.
     */
    @JvmStatic
    fun getAvailableInternalMemorySize(context: Context): Long =
        File(context.filesDir.absoluteFile.toString()).usableSpace

    @JvmStatic
    fun getFormattedAvailableInternalMemorySize(context: Context): String =
        formatSize(File(context.filesDir.absoluteFile.toString()).usableSpace, context)

    @JvmStatic
    fun getTotalInternalMemorySize(context: Context) =
        File(context.filesDir.absoluteFile.toString()).totalSpace

    @JvmStatic
    fun getFormattedTotalInternalMemorySize(context: Context): String =
        formatSize(File(context.filesDir.absoluteFile.toString()).totalSpace, context)

    @JvmStatic
    fun isLowStorage(context: Context): Boolean {
        // Returns true at or below 10 percent free. For example, 6 GB usable of 64 GB total gives
        // about 9.4 percent, so storage counts as low.
        val availableSize = getAvailableInternalMemorySize(context)
        val percentAvailable = availableSize.toFloat() * 100 / getTotalInternalMemorySize(context)
        return percentAvailable <= 10
    }

    @JvmStatic
    fun isRAMLow(context: Context): Boolean =
        getMemoryInfo(context).lowMemory

    @JvmStatic
    fun getAvailableRAMSize(context: Context): String =
        formatSize(getMemoryInfo(context).availMem, context)

    @JvmStatic
    fun getTotalRAMSize(context: Context): String =
        formatSize(getMemoryInfo(context).totalMem, context)

    @JvmStatic
    fun getRAMThreshold(context: Context): String =
        formatSize(getMemoryInfo(context).threshold, context)
}

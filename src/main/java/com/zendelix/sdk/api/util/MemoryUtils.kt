/*
 * Reports storage, RAM and battery figures as display-ready values, and queries the system again
 * on every call. Storage figures read the volume that holds the app's files directory. RAM figures
 * read an ActivityManager.MemoryInfo snapshot from getMemoryInfo, and byte counts go through
 * formatSize to become localized size strings.
 */
package com.zendelix.sdk.api.util

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.text.format.Formatter
import java.io.File

public object MemoryUtils {

    @JvmStatic
    public fun getAvailableInternalMemorySize(context: Context): String {
        return File(context.filesDir.absoluteFile.toString()).usableSpace.formatSize(context)
    }

    @JvmStatic
    public fun getAvailableInternalMemorySizeInPercent(context: Context): String {
        val availableFolderSize = File(context.filesDir.absoluteFile.toString())
        // Usable space over total space, times 100: 25 GB usable of 100 GB gives 25.0, and a total
        // of zero gives NaN.
        val percentage =
            (availableFolderSize.usableSpace.toFloat() / availableFolderSize.totalSpace.toFloat()) * 100

        // String.format uses the default locale here, so the decimal separator may be a comma.
        return "${String.format("%.2f", percentage)} %"
    }

    @JvmStatic
    public fun getAvailableRAMSize(context: Context): String {
        return getMemoryInfo(context).availMem.formatSize(context)
    }

    @JvmStatic
    public fun getRAMThreshold(context: Context): String {
        return getMemoryInfo(context).threshold.formatSize(context)
    }

    @JvmStatic
    public fun getTotalInternalMemorySize(context: Context): String {
        return File(context.filesDir.absoluteFile.toString()).totalSpace.formatSize(context)
    }

    @JvmStatic
    public fun getTotalRAMSize(context: Context): String {
        return getMemoryInfo(context).totalMem.formatSize(context)
    }

    @JvmStatic
    public fun isRAMLow(context: Context): Boolean {
        return getMemoryInfo(context).lowMemory
    }

    @JvmStatic
    public fun batteryInfo(context: Context): Int {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // Returns 0 when the battery service cannot be cast to BatteryManager.
        return batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
    }

    private fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val mi = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // With no ActivityManager the MemoryInfo stays unfilled, so callers see zero sizes and
        // lowMemory false.
        activityManager?.getMemoryInfo(mi)
        return mi
    }

    private fun Long.formatSize(context: Context) = Formatter.formatFileSize(context, this)
}

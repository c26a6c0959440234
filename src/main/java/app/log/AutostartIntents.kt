/*
 * Builds intents that open device-specific autostart or battery settings screens and hands them
 * out only when the device can resolve them to an activity. Each getter builds a fixed component
 * chosen by SDK level, then filters it through canResolveIntent, so callers get null instead of an
 * intent that would fail to start.
 */
package app.log

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

object AutostartIntents {

    @JvmStatic
    fun getHuaweiAutostartIntent(context: Context): Intent? {
        val intent = createHuaweiAutostartIntent()
        return intent.takeIf { canResolveIntent(context, it) }
    }

    @JvmStatic
    fun getSamsungBatteryIntent(context: Context): Intent? {
        // Other manufacturers get null before any intent is built.
        if (!isSamsungDevice()) return null

        val intent = Intent()
        // The check is strictly greater than N, so API 24 still takes the else branch and only API
        // 25 and above use the first component.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            intent.component = ComponentName(
                "com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity"
            )
        } else {
            intent.component = ComponentName(
                "com.samsung.android.sm",
                "com.samsung.android.sm.ui.battery.BatteryActivity"
            )
        }

        return intent.takeIf { canResolveIntent(context, it) }
    }

    fun createHuaweiAutostartIntent(): Intent = Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
        // From API 28 on one activity is targeted; below that another activity in the same package
        // is used.
        component = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )
        } else {
            ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
            )
        }
    }

    @JvmStatic
    fun hasHuaweiAutostart(context: Context): Boolean = canResolveIntent(
        context,
        createHuaweiAutostartIntent()
    )

    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent?): Boolean {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, and a null
        // intent short-circuits to false without querying the package manager.
        return intent != null && null != context.packageManager.resolveActivity(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
    }

    @JvmStatic
    fun isSamsungDevice(): Boolean = Build.MANUFACTURER == "samsung"
}

package harmony

import android.content.Context

/**
 * Push messages on HarmonyOS devices come through the device maker's push service, which this
 * build has no client for: initialize only tells whether the device runs HarmonyOS.
 */
object HarmonyOSMessageHandling {

    @JvmStatic
    fun initialize(context: Context): Boolean = isHarmonyOS()

    private fun isHarmonyOS(): Boolean = try {
        "harmony".equals(Class.forName("com.huawei.system.BuildEx").getMethod("getOsBrand").invoke(null) as? String, true)
    } catch (e: Exception) {
        false
    }
}

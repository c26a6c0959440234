package com.zendelix.skyline

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager

/** Whether the device has what the Skyline view needs: a back camera, an accelerometer and a compass. */
object VECompatibilityCheck {
    private fun missing(context: Context): List<String> {
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val result = ArrayList<String>()
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) result.add("camera")
        if (sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) result.add("accelerometer")
        if (sensors?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) result.add("compass")
        return result
    }

    @JvmStatic
    fun isVirtualEyeSupported(context: Context): Boolean = missing(context).isEmpty()

    /** The description followed by the missing parts, e.g. "… (compass)". */
    @JvmStatic
    fun getMissingSensorsMessage(context: Context, description: String): String {
        val parts = missing(context)
        return if (parts.isEmpty()) description else description + " (" + parts.joinToString(", ") + ")"
    }
}

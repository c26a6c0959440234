package sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The device heading from the rotation vector sensor. Listens to the sensor only while it has
 * listeners; a device without the sensor never reports.
 */
class CompassSensor private constructor(context: Context) : SensorEventListener {

    fun interface HeadingListener {
        /** Yaw in whole degrees clockwise from north (0..359), its sine and cosine, and the sensor's accuracy status. */
        fun onHeadingChanged(yawDegrees: Int, sinY: Float, cosY: Float, reliability: Int)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val listeners = LinkedHashSet<HeadingListener>()
    private var reliability = SensorManager.SENSOR_STATUS_UNRELIABLE
    private val matrix = FloatArray(9)
    private val orientation = FloatArray(3)

    fun addListener(listener: HeadingListener) {
        if (listeners.add(listener) && listeners.size == 1 && sensor != null) {
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun removeListener(listener: HeadingListener) {
        if (listeners.remove(listener) && listeners.isEmpty()) sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        SensorManager.getOrientation(matrix, orientation)
        val yaw = orientation[0]
        val degrees = (Math.toDegrees(yaw.toDouble()).roundToInt() + 360) % 360
        listeners.toList().forEach { it.onHeadingChanged(degrees, sin(yaw), cos(yaw), reliability) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        reliability = accuracy
    }

    companion object {
        @JvmStatic
        fun create(context: Context): CompassSensor = CompassSensor(context.applicationContext ?: context)
    }
}

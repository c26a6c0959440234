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
    /** A reading: the sensor kind, the heading (x, degrees clockwise from north), the pitch (y, degrees) and the accuracy status. */
    fun interface Listener {
        fun onSensorChanged(kind: Int, x: Float, y: Float, accuracy: Int)
    }

    private val listeners = LinkedHashMap<Any, Listener>()

    /** Whether the device has the sensor; without it no heading is ever reported. */
    val isAvailable: Boolean get() = sensor != null
    private var reliability = SensorManager.SENSOR_STATUS_UNRELIABLE
    private val matrix = FloatArray(9)
    private val orientation = FloatArray(3)

    fun addListener(listener: HeadingListener) = add(listener) { _, x, _, accuracy ->
        val yaw = Math.toRadians(x.toDouble())
        listener.onHeadingChanged(x.roundToInt() % 360, sin(yaw).toFloat(), cos(yaw).toFloat(), accuracy)
    }

    fun removeListener(listener: HeadingListener) = remove(listener)

    fun register(listener: Listener) = add(listener, listener)

    fun unregister(listener: Listener) = remove(listener)

    private fun add(key: Any, listener: Listener) {
        if (listeners.put(key, listener) == null && listeners.size == 1 && sensor != null) {
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    private fun remove(key: Any) {
        if (listeners.remove(key) != null && listeners.isEmpty()) sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        SensorManager.getOrientation(matrix, orientation)
        val heading = ((Math.toDegrees(orientation[0].toDouble()) + 360) % 360).toFloat()
        val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
        listeners.values.toList().forEach { it.onSensorChanged(Sensor.TYPE_ROTATION_VECTOR, heading, pitch, reliability) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        reliability = accuracy
    }

    companion object {
        private var instance: CompassSensor? = null

        @JvmStatic
        fun create(context: Context): CompassSensor = CompassSensor(context.applicationContext ?: context)

        /** The one sensor the app's readings share. */
        @JvmStatic
        fun getInstance(context: Context): CompassSensor = instance ?: create(context).also { instance = it }
    }
}

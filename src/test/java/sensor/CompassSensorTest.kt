/*
 * Checks that one rotation-vector event, built on a Robolectric shadow sensor, reaches both a
 * reading listener registered on CompassSensor and a heading listener added to it. It then checks
 * that unregistering the reading listener stops only that listener.
 */
package sensor

import android.app.Application
import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CompassSensorTest {

    /** A device turned a quarter to the east: the rotation vector of -90° about the z axis. */
    private val facingEast = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)).setValues(floatArrayOf(0f, 0f, -sqrt(0.5f))).build()

    @Test
    fun headingReachesReadingAndHeadingListeners() {
        val compass = CompassSensor.create(RuntimeEnvironment.getApplication())
        val readings = mutableListOf<Pair<Int, Float>>()
        val headings = mutableListOf<Triple<Int, Float, Float>>()
        val reading = CompassSensor.Listener { kind, x, _, _ -> readings += kind to x }
        compass.register(reading)
        compass.addListener { yaw, sin, cos, _ -> headings += Triple(yaw, sin, cos) }

        // The vector's z part, -sqrt(0.5), is sin(θ/2) for θ = -90° about z, so the expected
        // heading is 90, with sin 1 and cos 0.
        compass.onSensorChanged(facingEast)

        assertEquals(Sensor.TYPE_ROTATION_VECTOR, readings.single().first)
        assertEquals(90f, readings.single().second, 0.01f)
        assertEquals(90, headings.single().first)
        assertEquals(1f, headings.single().second, 0.001f)
        assertEquals(0f, headings.single().third, 0.001f)

        // The heading listener added through addListener is not removed here, so a second event
        // grows headings to two while readings stays at one.
        compass.unregister(reading)
        compass.onSensorChanged(facingEast)
        assertEquals(1, readings.size)
        assertEquals(2, headings.size)
    }
}

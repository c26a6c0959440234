/*
 * Turns compass readings into LiveData, with each reading wrapped in a SearchResult. It is
 * registered with the CompassSensor instance only while observers are active.
 */
package app.livedata

import android.content.Context
import androidx.lifecycle.LiveData
import app.map.features.SearchResult
import sensor.CompassSensor
import app.util.PlayerHolder

class SensorLiveData private constructor(context: Context) : LiveData<SearchResult>(), CompassSensor.Listener {

    private val sensor: CompassSensor = CompassSensor.getInstance(context)

    override fun onActive() {
        super.onActive()
        sensor.register(this)
    }

    override fun onInactive() {
        super.onInactive()
        sensor.unregister(this)
    }

    /**
     * Assigning value calls setValue, so this callback must arrive on the main thread. Each call
     * replaces the previous result.
     */
    override fun onSensorChanged(kind: Int, x: Float, y: Float, accuracy: Int) {
        value = SearchResult(kind, x, y, accuracy)
    }

    companion object : PlayerHolder<SensorLiveData, Context>(::SensorLiveData)
}

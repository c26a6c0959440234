/*
 * Exposes one emergency-number record to the UI through a LiveData. The first read of
 * emergencyNumber creates and registers a NumberLoader; every later read returns that same cached
 * loader.
 */
package com.zendelix.showcase.api.viewmodel

import android.app.Application
import androidx.annotation.Keep
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.fasterxml.jackson.annotation.JsonProperty
import app.livedata.BroadcastLiveData

/**
 * A viewmodel for the emergency call with numbers
 */
class EmergencyCallViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until emergencyNumber is first read, then it holds the registered loader for the rest
     * of this viewmodel's life.
     */
    private var numberData: BroadcastLiveData<EmergencyNumber?>? = null

    val emergencyNumber: LiveData<EmergencyNumber?>
        get() {
            val data = numberData
            if (data != null) {
                return data
            }
            return NumberLoader(getApplication()).also {
                this.numberData = it
                it.register()
            }
        }

    @Keep
    class EmergencyNumber(
        @JsonProperty("code") val code: String?,
        @JsonProperty("name") val name: String?,
        @JsonProperty("fire") val fire: String?,
        @JsonProperty("police") val police: String?,
        @JsonProperty("medical") val medical: String?,
        @JsonProperty("emergency") val emergency: String?
    )

}

/*
 * Loads the emergency-number asset and publishes the entry for the current network country as
 * LiveData. onUpdate chains loadNumber, which parses the JSON list and picks an entry, into
 * postNumber, which stores it as the value.
 */
package com.zendelix.showcase.api.viewmodel

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.showcase.api.viewmodel.EmergencyCallViewModel.EmergencyNumber
import app.livedata.BroadcastLiveData

class NumberLoader(application: Application) : BroadcastLiveData<EmergencyNumber?>(application) {

    /**
     * The value returned by loadNumber reaches postNumber as it.
     */
    override fun onUpdate() {
        oax.util().block {
            loadNumber(this)
        }.async {
            postNumber(this, it)
        }
    }

    companion object {

        /**
         * Returns null when no TelephonyManager is available. Otherwise it picks the first entry
         * whose lowercased code equals networkCountryIso; for example, code "DE" matches iso "de".
         * If nothing matches, it uses the entry coded "default", and if that is also missing it
         * returns null.
         */
        private fun loadNumber(numberLoader: NumberLoader): EmergencyNumber? {
            val telephonyManager = numberLoader.application
                .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null

            val inputStream = numberLoader.application
                .assets.open("emergency_numbers.json")

            // The anonymous TypeReference keeps the List element type, so entries are read as
            // EmergencyNumber and not as generic maps.
            val numbers = ObjectMappers.getSharedValidatingMapper()
                .readValue<List<EmergencyNumber>?>(
                    inputStream.bufferedReader(),
                    object : TypeReference<List<EmergencyNumber>?>() {}
                )

            // try to return closest matching emergency number
            return numbers?.firstOrNull { it.code?.lowercase() == telephonyManager.networkCountryIso } ?:
            // default emergency number as fallback
            numbers?.firstOrNull { it.code?.lowercase() == "default" }
        }

        /**
         * A null from loadNumber is posted as is, so observers can receive null.
         */
        private fun postNumber(numberLoader: NumberLoader, emergencyNumber: EmergencyNumber?) {
            numberLoader.value = emergencyNumber
        }
    }

}

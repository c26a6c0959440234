/*
 * Builds a private zone draft around a GeoJson point and keeps it in LiveData, then stores zones
 * in the signed-in user's account settings. The draft is published at once with a coordinate-text
 * title, which is replaced when an async reverse geocode returns a non-blank address. Account
 * edits copy the user and settings through builders and go to the shared UserProfileLoader as a
 * pending value. That loader exists only after observeUserData has been called, and onCleared
 * saves any pending value before unregistering.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.formatAddressOf
import app.extensions.toDmsText
import app.extensions.toLocation
import app.livedata.UserProfileLoader
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.objects.ooi.verbose.User
import de.geomobile.tourinfo.R
import geo.location.NominatimGeocoder
import geo.location.TimeoutProvider
import geo.location.ValidatingGeocoder

/**
 * ViewModel for creating and saving a [PrivateZone].
 */
class PrivateZoneViewModel(application: Application) : AndroidViewModel(application) {

    private val client = OAX(application)

    /**
     * Null means no draft zone; hasZone and addZoneToAccount read this value.
     */
    private val zoneData = MutableLiveData<PrivateZone?>()

    private var userLoader: UserProfileLoader? = null

    /**
     * A Nominatim lookup with short connect and read timeouts, followed by a validating geocoder.
     */
    private val geocoder = geo.location.Geocoder.create()
        .add(NominatimGeocoder(application, object : TimeoutProvider {

            override fun connectTimeout() = 2000

            override fun readTimeout() = 2000

        }))
        .add(ValidatingGeocoder())

    override fun onCleared() {
        super.onCleared()

        // A queued user change is saved with saveNow before the loader is unregistered.
        userLoader?.let { userProfile ->

            if (userProfile.isPending) {
                userLoader?.saveNow()
            }
        }

        userLoader?.unregister()
        client.cancel()
    }

    fun createPrivateZone(geoJson: GeoJson) {

        val privateZone = PrivateZone.Builder().point(geoJson.point)
            .title(geoJson.point.toDmsText(client.context))
            .distance(client.context.resources.getInteger(R.integer.private_zone_radius))
            .build()

        // Published before geocoding so observers see the coordinate title without waiting.
        setZone(privateZone)

        // Update the title with the reverse resolved address name
        client.util().block {
            geocoder.reverseGeocode(geoJson.point.toLocation(), 400)
        }.async { address ->

            val titleString = address?.formatAddressOf(", ", false, true)

            // The title goes onto whichever zone is current when the address arrives.
            if (titleString != null && !titleString.isBlank()) {
                setZoneTitle(titleString)
            }
        }
    }

    fun setZoneTitle(title: String) {

        // Empty titles are ignored, and there is no change when no zone is set.
        if (title.isEmpty()) {
            return
        }

        val currentZone = zoneData.value ?: return

        zoneData.value = currentZone.newBuilder()
            .title(title).build()
    }

    fun observeZone(): LiveData<PrivateZone?> {
        return zoneData
    }

    fun hasZone(): Boolean {
        return zoneData.value != null
    }

    fun observeUserData(): LiveData<User> {

        // The loader is registered once and then reused.
        userLoader?.let { return it }

        val userLoader = UserProfileLoader.getInstance(getApplication<Application>()).also {
            it.register()
            this.userLoader = it
        }

        return userLoader
    }

    fun addZoneToAccount() {

        // Goes through observeUserData so the loader exists; returns silently if no user is
        // loaded.
        val user = observeUserData().value ?: return

        val accountSettings = user.accountSettings ?: return

        val privateZone = zoneData.value

        // Without a draft zone, the unchanged settings are saved.
        val updatedAccountSettings = if (privateZone != null) {

            val settingsBuilder = accountSettings.newBuilder()

            val cymeVan = if (accountSettings.cymeVan != null) {
                accountSettings.cymeVan!!.toMutableList()
            } else {
                mutableListOf()
            }

            // A copy of the list gets the zone appended at the end.
            cymeVan.add(privateZone)

            settingsBuilder.cymeVan(cymeVan).build()

        } else accountSettings

        val updatedUser = user.newBuilder().accountSettings(updatedAccountSettings).build()

        saveUser(updatedUser)
    }

    fun removeZone(index: Int) {

        val user = observeUserData().value ?: return

        val accountSettings = user.accountSettings ?: return

        val cymeVan = accountSettings.cymeVan ?: return

        val newCymeVan = cymeVan.toMutableList()
        // The index must be within the list, otherwise removeAt throws.
        newCymeVan.removeAt(index)

        val newAccountSettings = accountSettings.newBuilder()
            .cymeVan(newCymeVan).build()

        val updatedUser = user.newBuilder().accountSettings(newAccountSettings).build()

        saveUser(updatedUser)
    }

    fun setZone(privateZone: PrivateZone) {
        zoneData.value = privateZone
    }

    fun saveUser(updatedData: User) {

        // Does nothing until observeUserData has created the loader.
        userLoader?.setPendingValue(updatedData)
    }

}

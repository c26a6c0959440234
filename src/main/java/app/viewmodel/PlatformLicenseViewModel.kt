/*
 * Supplies the image license list through one cached loader that is registered on first request
 * and unregistered in onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

class PlatformLicenseViewModel(application: Application) : AndroidViewModel(application) {

    private var licensesLoader: BroadcastLiveData<List<PlatformDataObject>>? = null

    override fun onCleared() {
        super.onCleared()
        licensesLoader?.unregister()
    }

    /**
     * The first call creates and registers the loader; later calls return the same instance.
     */
    fun getLicenses(): LiveData<List<PlatformDataObject>> {
        licensesLoader?.let { return it }
        return object : BroadcastLiveData<List<PlatformDataObject>>(getApplication()) {
            override fun onUpdate() {
                oax.platformData().loadImageLicenses().async { licenses ->
                    value = licenses
                }
            }
        }
            .also {
                licensesLoader = it
                it.register()
            }
    }

    fun reloadLicenses() {
        // Does nothing until getLicenses has created the loader.
        licensesLoader?.onUpdate()
    }
}

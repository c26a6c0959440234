/*
 * Keeps one registered BroadcastLiveData per kind of platform data (poles, mountings, footings,
 * reachabilities) in a view model, and builds each one only when its getter is first called. Each
 * getter either returns the cached instance or creates, registers and stores a new one. clear()
 * and onCleared() unregister every cached instance, and clear() also drops them so that later
 * getters rebuild. Each nested subclass handles onUpdate by loading its list asynchronously and
 * setting the result as its value.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

class PlatformDataViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Stays null until getPoles is first called; the three fields below follow the same pattern.
     */
    private var polesData: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var mountingsData: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var footingsData: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var reachabilitiesData: BroadcastLiveData<List<PlatformDataObject>>? = null

    /**
     * Unregisters without nulling the fields, since the view model is not used again after being
     * cleared.
     */
    override fun onCleared() {
        super.onCleared()

        polesData?.unregister()
        mountingsData?.unregister()
        footingsData?.unregister()
        reachabilitiesData?.unregister()
    }

    /**
     * When the field is non-null, the cached instance is returned, so repeated calls share one
     * registration; otherwise the new instance is registered before being stored.
     */
    fun getPoles(): LiveData<List<PlatformDataObject>> = polesData
            ?: PolesLiveData(getApplication()).also {
                it.register()
                polesData = it
            }

    fun getMountings(): LiveData<List<PlatformDataObject>> = mountingsData
            ?: MountingsLiveData(getApplication()).also {
                it.register()
                mountingsData = it
            }

    fun getFootings(): LiveData<List<PlatformDataObject>> = footingsData
            ?: FootingsLiveData(getApplication()).also {
                it.register()
                footingsData = it
            }

    fun getReachabilities(): LiveData<List<PlatformDataObject>> = reachabilitiesData
            ?: ReachabilitiesLiveData(getApplication()).also {
                it.register()
                reachabilitiesData = it
            }

    /**
     * Unregisters and drops the cached instances, so the next getter call builds and
     * registers a fresh one.
     */
    fun clear() {
        this.polesData?.unregister()
        this.mountingsData?.unregister()
        this.footingsData?.unregister()
        this.reachabilitiesData?.unregister()
        // Nulling after unregistering keeps getters from handing out an instance that is no longer
        // registered.
        this.polesData = null
        this.mountingsData = null
        this.footingsData = null
        this.reachabilitiesData = null
    }

    private class PolesLiveData(application: Application) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun onUpdate() {
            // Sets the loaded list as this LiveData's value inside the async callback; the other
            // three subclasses differ only in which loader they call.
            oax.platformData().loadPoles().async { value = it }
        }
    }

    private class MountingsLiveData(application: Application) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun onUpdate() {
            oax.platformData().loadMountings().async { value = it }
        }
    }

    private class FootingsLiveData(application: Application) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun onUpdate() {
            oax.platformData().loadFootings().async { value = it }
        }
    }

    private class ReachabilitiesLiveData(application: Application) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun onUpdate() {
            oax.platformData().loadReachabilities().async { value = it }
        }
    }
}

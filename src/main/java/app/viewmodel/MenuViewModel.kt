/*
 * Lazily creates and registers one MenusLiveData on the first getMenus call and unregisters it
 * when the view model is cleared. load asks it to reload through onUpdate.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.project.menu.Menu

class MenuViewModel(application: Application) : AndroidViewModel(application) {

    private var menus: BroadcastLiveData<List<Menu>>? = null

    override fun onCleared() {
        super.onCleared()
        menus?.unregister()
    }

    fun getMenus(): LiveData<List<Menu>> {
        return menus ?: let {
            val data = MenusLiveData(getApplication())
            menus = data
            data.register()
            data
        }
    }

    fun load() {
        // Does nothing until getMenus has been called.
        menus?.onUpdate()
    }
}

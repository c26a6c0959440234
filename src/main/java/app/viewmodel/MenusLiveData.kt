/*
 * Publishes the project's menus as live data. onUpdate loads them without caching options, while
 * refresh requests them with the UPDATE caching policy.
 */
package app.viewmodel

import android.app.Application
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.menu.Menu

class MenusLiveData(application: Application) : BroadcastLiveData<List<Menu>>(application, null) {

    override fun onUpdate() {
        loadMenus()
    }

    override fun refresh() {
        loadMenus(CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .build())
    }

    fun loadMenus(cachingOptions: CachingOptions? = null) {
        oax.project().loadMenus(cachingOptions).async { menus ->
            value = menus
        }
    }
}

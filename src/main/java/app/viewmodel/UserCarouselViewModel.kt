/*
 * Combines the shared user profile with a carousel loaded without caching into one LiveData of
 * user–carousel pairs. getUserCarousel builds this composite once and caches it. Each source's
 * callback marks its side as loaded and emits only after both sides have reported at least once.
 * refresh asks the composite to update its children, and onCleared unregisters it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.UserProfileLoader
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel
import com.zendelix.sdk.objects.ooi.verbose.User

class UserCarouselViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = UserProfileLoader.getInstance(getApplication<Application>())

    // Keep the loaded combination for unregister when cleared
    private var combinedData: BroadcastLiveData<Pair<User?, Carousel>?>? = null

    private var userLoaded: Boolean = false
    private var carouselLoaded: Boolean = false

    override fun onCleared() {
        super.onCleared()

        combinedData?.unregister()
    }

    fun getUserCarousel(): LiveData<Pair<User?, Carousel>?> {
        // Later calls return the cached instance, so the sources are added and registered only
        // once.
        return combinedData ?: run {
            val carouselLoader = CarouselLoader(getApplication())
            val combinedData = CompositeLiveData<Pair<User?, Carousel>?>(getApplication())

            // Combine both data sources once they are loaded
            combinedData.addSource(carouselLoader) { carousel ->
                carouselLoaded = true
                if (!userLoaded) return@addSource

                // A null carousel sets the output to null even when a user is present, while a
                // null user still produces a pair.
                combinedData.value = carousel?.let {
                    Pair(repository.value, it)
                }
            }
            combinedData.addSource(repository) { user ->
                userLoaded = true
                if (!carouselLoaded) return@addSource

                combinedData.value = carouselLoader.value?.let {
                    Pair(user, it)
                }
            }
            // Create listeners for the data sources
            combinedData.register()

            this.combinedData = combinedData

            combinedData
        }
    }

    /**
     * getUserCarousel must be called first, since this cast expects the composite it caches in
     * combinedData.
     */
    fun refresh() {
        (combinedData as CompositeLiveData<Pair<User?, Carousel>?>).updateChildren()
    }

    private class CarouselLoader(application: Application) :
        BroadcastLiveData<Carousel>(application, null) {

        override fun onUpdate() {
            oax.carousel()
                .loadCarousel(CachingOptions.Companion.builder().policy(CachingOptions.Policy.DONT_CACHE).build())
                .async { this.postCarousel(it) }
        }

        private fun postCarousel(carousel: Carousel?) {
            value = carousel
        }
    }
}

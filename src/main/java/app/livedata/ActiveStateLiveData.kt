/*
 * Relays LiveData active and inactive transitions to a callback, while dispatchActive and
 * dispatchInactive run only the base MediatorLiveData handling, without invoking that callback.
 */
package app.livedata

import androidx.lifecycle.MediatorLiveData

class ActiveStateLiveData<T>(
    private val onActiveChangedCallback: (Boolean) -> Unit
) : MediatorLiveData<T>() {

    override fun onActive() {
        super.onActive()
        onActiveChangedCallback(true)
    }

    override fun onInactive() {
        super.onInactive()
        onActiveChangedCallback(false)
    }

    fun dispatchActive() = super.onActive()

    fun dispatchInactive() = super.onInactive()
}

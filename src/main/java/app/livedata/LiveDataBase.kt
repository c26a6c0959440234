package app.livedata

import android.app.Application
import android.content.IntentFilter

/** A [BroadcastLiveData] that loads its value in [reload] on register, on broadcasts and on refresh. */
abstract class LiveDataBase<T>(application: Application, filters: Array<IntentFilter>? = null) : BroadcastLiveData<T>(application, filters) {
    abstract fun reload()

    override fun onUpdate() = reload()
}

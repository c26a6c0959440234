/*
 * Delivers each set value at most once: the wrapping observer forwards only after it atomically
 * clears pending, so subscribing again does not replay the last value.
 */
package app.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.logging.Logger2
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {

    // Set when a new value arrives, cleared once it has been delivered to the observer
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Whichever observer clears pending first gets the value; the others skip it.
        if (hasActiveObservers()) {
            Logger2.warn("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.")
        }

        super.observe(owner) {
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(it)
            }
        }
    }

    override fun setValue(value: T?) {
        // Raised before super.setValue, which notifies observers synchronously, so they already
        // see the flag set.
        pending.set(true)
        super.setValue(value)
    }

}

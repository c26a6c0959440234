package app.livedata

import android.app.Application
import android.content.IntentFilter

/**
 * Abstract base class for LiveData objects that support a pending state.
 *
 * The class defines the pending state [isPending] property and the related [hasSavedValue]
 * helper. Use [setPendingValue] to enter the pending state; the value held before is kept as
 * [savedValue]. [reset] leaves the pending state and drops the saved value, while
 * [flushPending] restores a saved value and leaves the pending state.
 */
abstract class PendingLiveData<T>(
    application: Application,
    filters: Array<IntentFilter>?
) : BroadcastLiveData<T>(application, filters) {

    val isPending get() = pending
    val hasSavedValue get() = savedValue != null

    private var pending = false
    var savedValue: T? = null
        private set

    /**
     * Resets the [PendingLiveData] state and drops the saved value.
     */
    open fun reset() {
        // The current (pending) value is kept; only [flushPending] restores the saved one.
        savedValue = null
        pending = false
    }

    /**
     * Restores a saved value, if there is one, and leaves the pending state.
     */
    fun flushPending() {
        // A null prior value cannot be told apart from "nothing saved", so in that case the
        // pending value stays.
        savedValue?.run {
            value = this
        }
        savedValue = null
        pending = false
    }

    /**
     * Sets the pending [newValue] and, unless a value is already saved, keeps the current
     * [getValue] so that it can be restored by [flushPending].
     */
    open fun setPendingValue(newValue: T?) {
        pending = true
        // Only the first pending call saves the prior value, so [flushPending] brings back the
        // value from before the whole pending run, not an earlier pending value.
        if (savedValue == null) {
            savedValue = getValue()
        }
        value = newValue
    }
}

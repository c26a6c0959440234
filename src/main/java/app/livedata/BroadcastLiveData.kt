package app.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager as BroadcastManager
import com.zendelix.sdk.OAX

/**
 * This LiveData can register for broadcasts. Each received broadcast calls [onUpdate], which should load and set
 * the new value.
 */
abstract class BroadcastLiveData<T>(
        /**
         * Should be the Application object. This is used to register for broadcasts.
         */
        val application: Application,
        /**
         * Intent filter for broadcasts we want to receive. Can be null, listen to no broadcasts then.
         */
        private val filters: Array<IntentFilter>? = null
) : MutableLiveData<T>() {
    /**
     * Whether the receiver is registered, avoids registering twice
     */
    var registered: Boolean = false
        /**
         * Changed only through register and unregister.
         */
        private set

    /**
     * Broadcast Receiver for the given filters
     */
    private var receiver: LiveDataChangeReceiver? = null

    /**
     * Set by any setValue call, including one with null.
     */
    private var valueSet: Boolean = false
    /**
     * Becomes true on the first non-null value and never reverts to false.
     */
    private var hasValue: Boolean = false

    val oax = OAX(application)

    private val broadcastManager = BroadcastManager.getInstance(application)

    override fun setValue(value: T?) {
        valueSet = true
        // A later null does not clear the flag.
        hasValue = hasValue || value != null
        super.setValue(value)
    }

    /**
     * Cause an update to be posted to observers if anything in the data has changed.
     * Called on registering, on received broadcasts and on refresh.
     */
    abstract fun onUpdate()

    /**
     * Register the BroadcastReceiver for the given filters and trigger the initial update
     */
    open fun register() {
        // Calling register again while registered does nothing, so receivers are never added
        // twice.
        if (!registered) {
            registered = true

            // Start listening for resets and data changes
            broadcastManager.run {
                // With null or empty filters no receiver is created, but the initial update still
                // runs.
                if (filters?.isNotEmpty() == true) {
                    receiver = LiveDataChangeReceiver(this@BroadcastLiveData)
                    filters.forEach { filter ->
                        receiver?.let { registerReceiver(it, filter) }
                    }
                }
            }

            // Initial update
            onUpdate()
        }
    }

    /**
     * Unregister the BroadcastReceiver if there are no more observers and cancel running requests.
     */
    open fun unregister() {
        // Stays registered while any observer remains. Unregistering also cancels this object's
        // running OAX requests.
        if (registered && !hasObservers()) {
            registered = false

            // Stop listening for resets and data changes
            receiver?.let {
                broadcastManager.unregisterReceiver(it)
            }

            oax.cancel()
        }
    }

    /**
     * Handles the broadcast received from the broadcast manager by updating the data
     *
     * @param intent
     */
    open fun onReceive(intent: Intent) {
        // Every matching broadcast, including resets, triggers a full update.
        onUpdate()
    }

    open fun refresh() {
        onUpdate()
    }

    /**
     * Returns whether a non-null value has been set at least once
     */
    fun hasNonNullValue() = hasValue


    fun isValueSet() = valueSet

}

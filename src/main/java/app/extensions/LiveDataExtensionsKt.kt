@file:JvmName("LiveDataExtensionsKt")
package app.extensions

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * An [Observer] that collects calls to [Observer.onChanged] over a given time span before
 * forwarding the current value to an [Observer].
 */
fun <T : Any?> LiveData<T>.observeBatched(
    lifecycleOwner: LifecycleOwner,
    intervalMs: Long,
    observer: Observer<in T>
) {
    observe(lifecycleOwner, object : Observer<T> {
        var scheduled = false
        val handler = Handler(Looper.getMainLooper())

        override fun onChanged(value: T) {
            // Only the first change in a window schedules a post. Later changes ride along until
            // it runs.
            if (!scheduled) {
                scheduled = true

                // The state is captured when scheduling. The delayed forward runs only if the
                // owner has not dropped below it since.
                val state = lifecycleOwner.lifecycle.currentState
                handler.postDelayed({
                    scheduled = false
                    if (lifecycleOwner.lifecycle.currentState.isAtLeast(state)) {
                        // Forwards the value current at delivery, not the one that started the
                        // batch. Intermediate values are never delivered.
                        observer.onChanged(this@observeBatched.value as T)
                    }
                }, intervalMs)
            }
        }
    })
}
/**
 * An [Observer] that receives an [onChanged()][Observer.onChanged] call
 * only once, afterwards it automatically unregisters itself.
 */
fun <T : Any?> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner, observer: Observer<in T>) {
    this.observe(lifecycleOwner, object : Observer<T> {
        override fun onChanged(value: T) {
            observer.onChanged(value)
            // Removal follows the forward, so if the callback throws, the wrapper stays
            // registered.
            removeObserver(this)
        }
    })
}

/**
 * An observer that receives an [onChanged()][Observer.onChanged] call
 * only once, afterwards it automatically unregisters itself.
 */
fun <T : Any?> LiveData<T>.observeForeverOnce(observer: Observer<in T>) {
    this.observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            observer.onChanged(value)
            removeObserver(this)
        }
    })
}

package app.util

import android.os.SystemClock
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** Observing live data with filters: non-null values only, or at most one value per interval. */
object LiveDataUtils {
    @JvmStatic fun <T> observeNonNull(data: LiveData<T>, owner: LifecycleOwner, observer: (T) -> Unit) =
        data.observe(owner) { value -> if (value != null) observer(value) }

    /** Passes a value on only when [intervalMs] have passed since the last one passed on. */
    @JvmStatic fun <T> observeThrottled(data: LiveData<T>, owner: LifecycleOwner, intervalMs: Long, observer: Observer<in T>) {
        var last = 0L
        data.observe(owner) { value ->
            val now = SystemClock.elapsedRealtime()
            if (last == 0L || now - last >= intervalMs) {
                last = now
                observer.onChanged(value)
            }
        }
    }
}

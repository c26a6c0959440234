// Stand-in for androidx.core's Continuation.asOutcomeReceiver (androidx.core 1.9+), which the Health
// Connect client 1.1.0 calls; the project's androidx.core is 1.6.0, which lacks it. The receiver
// resumes the continuation once, with the result or the error.
package androidx.core.os

import android.os.OutcomeReceiver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

fun <R, E : Throwable> Continuation<R>.asOutcomeReceiver(): OutcomeReceiver<R, E> {
    val received = AtomicBoolean(false)
    return object : OutcomeReceiver<R, E> {
        override fun onResult(result: R) {
            if (received.compareAndSet(false, true)) resume(result)
        }

        override fun onError(error: E) {
            if (received.compareAndSet(false, true)) resumeWithException(error)
        }
    }
}

package futures

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Awaits for completion of future without blocking a thread.
 *
 * This suspending function is cancellable.
 * Cancelling the waiting coroutine cancels the future.
 */
public suspend fun <T> ListenableFuture<T>.await(): T {
	// fast path when the future is already done (does not suspend)
	try {
		if (isDone)
			// getDone throws CancellationException for a cancelled future and ExecutionException
			// for a failed one.
			return Futures.getDone(this)
	} catch (e: ExecutionException) {
		throw e.nonNullCause() // unwrap original cause from ExecutionException
	}
	// slow path -- suspend
	return suspendCancellableCoroutine { cont: CancellableContinuation<T> ->
		val listener = FutureListener(this, cont)
		// directExecutor runs the listener on the thread that completes the future, or at once if
		// it is already done.
		addListener(listener, MoreExecutors.directExecutor())
		// cancel(false) does not interrupt a task that is already running.
		cont.invokeOnCancellation { cancel(false) }
	}
}

internal class FutureListener<T>(
	private val future: ListenableFuture<T>,
	private val continuation: CancellableContinuation<T>
) : Runnable {
	override fun run() {
		// Checked first because getDone on a cancelled future throws CancellationException instead
		// of returning.
		if (future.isCancelled) {
			continuation.cancel()
		} else {
			try {
				continuation.resume(Futures.getDone(future))
			} catch (e: ExecutionException) {
				continuation.resumeWithException(e.nonNullCause())
			}
		}
	}
}

/**
 * Throws NullPointerException if the exception carries no cause.
 */
private fun ExecutionException.nonNullCause(): Throwable = cause!!

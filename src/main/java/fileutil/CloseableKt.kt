/*
 * Closes a nullable Closeable, and if an earlier error exists, any close failure is added to that
 * error as suppressed.
 */
package fileutil

import java.io.Closeable

fun closeFinally(closeable: Closeable?, cause: Throwable?): Unit = when {
    closeable == null -> {}
    cause == null -> closeable.close()
    else -> try {
        closeable.close()
    } catch (closeException: Throwable) {
        cause.addSuppressed(closeException)
    }
}

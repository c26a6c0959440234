/*
 * Maps the numeric error code of an ErrorStatus to a standard exception type and builds that
 * exception with the status message. The table decides which branch of toException runs. Codes
 * missing from the table, such as 10009, end in the UnsupportedOperationException fallback.
 */
@file:JvmName("ErrorMapper")

package app.errors

import android.os.Build
import android.os.RemoteException
import androidx.health.platform.client.error.ErrorStatus
import java.io.IOException
import kotlin.reflect.KClass

/**
 * Codes 1 to 3 give the same result as any unlisted code, because both reach the
 * UnsupportedOperationException fallback.
 */
val exceptionsByCode: Map<Int, KClass<out Exception>> = mapOf(
    1 to UnsupportedOperationException::class,
    2 to UnsupportedOperationException::class,
    3 to UnsupportedOperationException::class,
    4 to SecurityException::class,

    10000 to SecurityException::class,
    10001 to SecurityException::class,
    10002 to IllegalArgumentException::class,
    10003 to SecurityException::class,
    10004 to SecurityException::class,
    10005 to RemoteException::class,
    10006 to IOException::class,
    10007 to RemoteException::class,
    10008 to RemoteException::class,
    10010 to RemoteException::class,
)

fun ErrorStatus.toException(): Exception {
    // The lookup result is compared with each KClass by equality. An unknown code yields null,
    // matches no branch and falls to else. For example, errorCode 10006 gives
    // IOException(errorMessage).
    return when (exceptionsByCode[this.errorCode]) {
        SecurityException::class -> SecurityException(this.errorMessage)
        RemoteException::class -> {
            // Below API level N the message is dropped and the exception carries
            // none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) RemoteException(this.errorMessage) else RemoteException()
        }
        IllegalArgumentException::class -> IllegalArgumentException(this.errorMessage)
        IOException::class -> IOException(this.errorMessage)
        else -> UnsupportedOperationException(this.errorMessage)
    }
}

/*
 * Lazily creates one ProviderConnection per process, bound to the application context and to the
 * looper of its own started HandlerThread. Later calls return that same instance.
 */
package app.provider

import android.content.Context
import android.os.HandlerThread
import android.os.Looper
import connection.ProviderConnection

object ProviderConnectionManager {

    private var connection: ProviderConnection? = null

    fun getConnection(context: Context): ProviderConnection {
        // The lock means concurrent first calls build only one connection and one thread.
        synchronized(this) {
            if (connection == null) {
                connection = ProviderConnection(context.applicationContext, createLooper())
            }
            return connection!!
        }
    }

    private fun createLooper(): Looper {
        val handlerThread = HandlerThread(
            "ProviderConnectionManager",
            9
        )
        handlerThread.start()
        return handlerThread.looper
    }
}

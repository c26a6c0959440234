/*
 * Offers a PlayerHolder-backed companion around the private constructor. fetch always reports
 * null, clear does nothing, and isAvailable always returns false.
 */
package app.common

import android.content.Context
import app.util.PlayerHolder
import com.zendelix.sdk.ResultListener

class LazyContextProvider private constructor(private val context: Context) {

    fun fetch(listener: ResultListener<String>) {
        listener.onResult(null)
    }

    fun clear() {
    }

    companion object : PlayerHolder<LazyContextProvider, Context>(::LazyContextProvider) {

        @JvmStatic
        fun isAvailable(context: Context) = false
    }
}

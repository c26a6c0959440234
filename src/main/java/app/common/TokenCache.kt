/*
 * Stores string tokens keyed by tag in one private preferences file. A null context or tag makes
 * loadToken return null; saveToken also ignores a null token; clearTokens removes every tag.
 * Writes go through apply, so they are queued rather than committed before returning.
 */
package app.common

import android.content.Context

object TokenCache {

    @JvmStatic
    fun loadToken(context: Context?, tag: String?): String? {
        return if (tag == null || context == null) {
            null
        } else {
            context.getSharedPreferences("preferences_share_token_cache", Context.MODE_PRIVATE)?.getString(tag, null)
        }
    }

    @JvmStatic
    fun saveToken(context: Context?, tag: String?, token: String?) {
        if (tag == null || token == null || context == null) {
            return
        }

        context.getSharedPreferences("preferences_share_token_cache", Context.MODE_PRIVATE)
                ?.edit()
                ?.putString(tag, token)
                ?.apply()
    }

    @JvmStatic
    fun clearTokens(context: Context?) {
        if (context == null) {
            return
        }

        context.getSharedPreferences("preferences_share_token_cache", Context.MODE_PRIVATE)
                ?.edit()
                ?.clear()
                ?.apply()
    }
}

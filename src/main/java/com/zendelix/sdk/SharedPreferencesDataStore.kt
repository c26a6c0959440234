/*
 * Stores namespaced string values in SharedPreferences, which are either passed in directly or
 * fetched through a supplier. Every operation goes through the sharedPreferences getter and does
 * nothing when no preferences are available. Keys come from DataStore.makeKey, and writes use
 * apply, so they are committed asynchronously.
 */
package com.zendelix.sdk

import android.content.SharedPreferences

/**
 * Simple implementation of [DataStore] using [SharedPreferences].
 */
public class SharedPreferencesDataStore private constructor() : DataStore {
    public constructor(lazyPreferences: () -> SharedPreferences) : this() {
        this.preferences = null
        this.lazyPreferences = lazyPreferences
    }

    public constructor(preferences: SharedPreferences) : this() {
        this.preferences = preferences
    }

    // region Properties

    private var preferences: SharedPreferences? = null
    private var lazyPreferences: (() -> SharedPreferences)? = null

    /**
     * A directly given instance wins; otherwise the supplier is invoked on every access, because
     * its result is never stored.
     */
    private val sharedPreferences: SharedPreferences?
        get() = preferences ?: lazyPreferences?.invoke()

    // endregion

    override fun clear() {
        sharedPreferences?.edit()?.clear()?.apply()
    }

    /**
     * SharedPreferences throws ClassCastException when the value stored under the key is not a
     * String; that case, like any other exception, reads as null.
     */
    override fun getValue(namespace: String?, key: String): String? {
        return try {
            sharedPreferences?.getString(DataStore.makeKey(namespace, key), null)
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
    }

    override fun setValue(namespace: String?, key: String, value: String?) {
        if (value == null) {
            sharedPreferences?.edit()?.remove(DataStore.makeKey(namespace, key))?.apply()
        } else {
            sharedPreferences?.edit()?.putString(DataStore.makeKey(namespace, key), value)?.apply()
        }
    }

    /**
     * All pairs share one editor and a single apply; as in setValue, a null value removes its key.
     */
    override fun setValues(namespace: String?, keyValuePairs: Map<String, String?>) {
        val editor = sharedPreferences?.edit()
        for ((key, value) in keyValuePairs) {
            val fullKey = DataStore.makeKey(namespace, key)

            if (value == null) {
                editor?.remove(fullKey)
            } else {
                editor?.putString(fullKey, value)
            }
        }

        editor?.apply()
    }

    override fun clear(namespace: String?) {
        if (namespace == null) {
            clear()
        } else {
            val editor = sharedPreferences?.edit()

            // Removes every stored key that starts with makeKey(namespace, ""), collecting the
            // removals in one editor that is applied once.
            sharedPreferences?.all?.keys
                ?.filter { it.startsWith(DataStore.makeKey(namespace, "")) }
                ?.forEach {
                    editor?.remove(it)
                }

            editor?.apply()
        }
    }

}

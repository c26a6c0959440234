package com.zendelix.sdk

/**
 * A data store holding SDK data like authentication state, or cached data.
 * All entries are identified by a given key that typically refers to a module or
 * an external user setting.
 *
 * Implementations provide access to data in any format the underlying data store supports.
 * Different values should not be stored within the same key, but rather in separate (sub) keys under
 * the caller's prefix.
 */
public interface DataStore {

    /**
     * Returns the String value associated with the given key
     *
     * @param prefix Entry prefix, usually a module
     * @param key The application-wide unique key, strings are expected
     * @return The value if set
     */
    public fun getValue(prefix: String?,
                        key: String
    ): String?

    /**
     * Sets or deletes a value for a given key
     *
     * @param prefix The storage key prefix, usually a module.
     * @param key The application-wide unique key, strings are expected
     * @param value The value stored as String. Null deletes the entry.
     */
    public fun setValue(prefix: String?,
                        key: String,
                        value: String?
    )

    /**
     * Sets or deletes a number of values for given keys
     *
     * @param prefix The storage key prefix, usually a module.
     * @param values Map of key-value pairs. Null values delete entries.
     */
    public fun setValues(prefix: String?,
                         values: Map<String, String?>
    )

    /**
     * Removes all data associated with this storage key prefix.
     *
     * @param prefix The storage key prefix, usually a module.
     */
    public fun clear(prefix: String?)

    /**
     * Removes all data in the store, please be careful using this API!
     */
    public fun clear()

    /**
     * Helpers for implementations that keep all prefixes in a single flat key space.
     */
    public companion object {

        /**
         * Joins [prefix] and [key] with a dot, or returns [key] alone if there is no prefix.
         */
        internal fun makeKey(prefix: String?,
                             key: String
        ): String {
            // Only a null prefix skips the separator: ("weather", "token") gives "weather.token",
            // while (null, "token") gives "token". Dots inside prefix or key are not escaped, so
            // ("a.b", "c") and ("a", "b.c") give the same key.
            if (prefix != null) {
                return "$prefix.$key"
            }

            return key
        }
    }
}

/*
 * Holds values in a companion map keyed by store name, so every instance with the same name shares
 * the same entries for the life of the process. Keys come from DataStore.makeKey, and a module's
 * entries share the prefix made with an empty key.
 */
package com.zendelix.sdk

/**
 * A simple implementation of [DataStore] that does not survive app process death.
 */
class MemoryDataStore(private val name: String) : DataStore {

    companion object {
        private val store = mutableMapOf<String, MutableMap<String, String?>>()
    }

    /**
     * Creates the named map on first use.
     */
    private fun map(): MutableMap<String, String?> {
        store[name]?.let { return it }

        mutableMapOf<String, String?>().also {
            store[name] = it
            return it
        }
    }

    override fun clear() {
        map().clear()
    }

    override fun setValue(moduleName: String?, key: String, value: String?) {
        DataStore.makeKey(moduleName, key).let { itemKey ->
            map().let {
                // A null value removes the key rather than storing null.
                if (value == null) it.remove(itemKey) else it[itemKey] = value
            }
        }
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        keyValuePairs.forEach { (key, value) ->
            setValue(moduleName, key, value)
        }
    }

    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            map().let {
                // filter returns a new list, so removing the matches doesn't change the key set
                // being walked.
                it.keys.filter { key -> key.startsWith(DataStore.makeKey(moduleName, "")) }
            }.forEach {
                map().remove(it)
            }
        }
    }

    override fun getValue(moduleName: String?, key: String): String? =
        map()[DataStore.makeKey(moduleName, key)]
}

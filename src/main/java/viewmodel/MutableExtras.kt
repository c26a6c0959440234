/*
 * Extras that can be changed after creation, starting from a copy of another set's values.
 */
package viewmodel

class MutableExtras(initialExtras: ViewModelExtras = EmptyExtras) : ViewModelExtras() {

    init {
        values.putAll(initialExtras.values)
    }

    override operator fun <T> get(key: Key<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return values[key] as T?
    }

    operator fun <T> set(key: Key<T>, value: T?) {
        // Storing null keeps the key, but get still returns null.
        values[key] = value
    }
}

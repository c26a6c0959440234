/*
 * Base for typed key-value extras passed to ViewModel initializers; EmptyExtras answers null for
 * every key.
 */
package viewmodel

abstract class ViewModelExtras {

    internal val values: MutableMap<Key<*>, Any?> = mutableMapOf()

    abstract operator fun <T> get(key: Key<T>): T?

    interface Key<T>

    object EmptyExtras : ViewModelExtras() {
        override operator fun <T> get(key: Key<T>): T? = null
    }
}

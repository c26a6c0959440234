/*
 * Single-method callback through which a caller hands over a value of type T.
 */
package app.callback

interface ValueSetter<T> {
    fun setValue(value: T)
}

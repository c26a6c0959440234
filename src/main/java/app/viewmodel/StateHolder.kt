/*
 * Immutable holder pairing an enum state with optional data and message, built only through
 * create.
 */
package app.viewmodel

class StateHolder<S : Enum<*>?, T : Any?> private constructor(
    val state: S,
    val data: T?,
    val message: String?
) {

    companion object {
        fun <S : Enum<*>, T> create(state: S, data: T? = null, message: String? = null): StateHolder<S, T> {
            return StateHolder(state, data, message)
        }
    }
}

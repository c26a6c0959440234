/*
 * Names three coroutine states: suspended, not yet decided, and resumed.
 */
package coroutine

internal enum class CoroutineState {

    COROUTINE_SUSPENDED,

    UNDECIDED,

    RESUMED,
    ;

}

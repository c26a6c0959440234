/*
 * Wraps a Kotlin function as a LiveData Observer that passes each changed value to it.
 */
package com.zendelix.showcase.modules

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserverAdapter<T : Any?>(private val function: (T) -> Unit) :
    Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    override fun onChanged(value: T) {
        function(value)
    }

    /**
     * Equality, like hashCode, follows the wrapped function. A new wrapper around the same
     * function therefore matches one registered earlier.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}

/*
 * Same as FunctionObserver but fixed to String values, so a title or URL callback can be used as a
 * LiveData Observer, and wrappers of the same function compare equal.
 */
package com.zendelix.showcase.modules

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class TitleObserver(private val function: (String?) -> Unit) :
    Observer<String?>,
    FunctionAdapter {

    override fun onChanged(t: String?) {
        function(t)
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
                other is FunctionAdapter &&
                functionDelegate == other.functionDelegate
    }

    /**
     * Hashes by the wrapped function, in line with equals.
     */
    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}

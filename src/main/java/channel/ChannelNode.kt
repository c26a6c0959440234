/*
 * Declares the resolve, complete and result hooks for channel nodes; onCancellation does nothing
 * unless overridden.
 */
package channel

import fk.n_2
import fk.z_2

abstract class ChannelNode : n_2() {

    abstract fun tryResolve(otherOp: n_2.b_2): z_2?
    abstract fun complete()
    abstract fun getResult(): Any?
    open fun onCancellation() {}
}

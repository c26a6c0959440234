/*
 * Passes the handler through to a_2 and pins its four Boolean overrides A, m, n and z to true, all
 * final.
 */
package channel

import channel.a_2

open class UnlimitedBuffer<E>(
    onUndeliveredElement: ((E) -> Unit)
) : a_2<E>(onUndeliveredElement) {

    public final override fun A(): Boolean = true
    public final override fun m(): Boolean = true
    public final override fun n(): Boolean = true

    public final override fun z(): Boolean = true
}

package channel

import ak.m_2
import fk.u_2

class UndeliveredSendElement<E>(
    element: E,
    continuation: m_2<Unit>,
    @JvmField val onUndeliveredElement: (E) -> Unit
) : SendElement<E>(element, continuation)
{
    // A removed element was never delivered, so it is handed to the handler.
    override fun z(): Boolean {
        if (!super.z()) return false
        // Runs only after the base call succeeds, so a failed attempt never reports the element.
        onCancellation()
        return true
    }
    override fun onCancellation() {
        u_2.b(onUndeliveredElement, getResult(), continuation.context)
    }
}

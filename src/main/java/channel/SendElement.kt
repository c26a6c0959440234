package channel

import ak.l0_2
import ak.m_2
import ak.p_2
import fk.n_2
import fk.z_2

open class SendElement<out E>(
    @JvmField val element: E,
    @JvmField val continuation: m_2<Unit>
) : ChannelNode() {

    // Yields the resume token only if the waiting continuation could be resumed.
    override fun tryResolve(otherOp: n_2.b_2): z_2? {
        continuation.c(Unit, null) ?: return null
        return p_2.a
    }

    /**
     * Resumes with the same token that tryResolve returns on success.
     */
    override fun complete() {
        continuation.v(p_2.a)
    }

    override fun getResult(): E = element
    override fun toString(): String = "${l0_2.a(this)}@${l0_2.b(this)}(${getResult()})"
}

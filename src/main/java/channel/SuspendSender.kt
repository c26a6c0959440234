/*
 * Declares one suspending send operation, contravariant in element type E.
 */
package channel

interface SuspendSender<in E> {
    suspend fun send(element: E)
}

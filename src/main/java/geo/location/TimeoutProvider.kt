/*
 * Supplies the connect and read timeouts for an HTTP lookup.
 */
package geo.location

interface TimeoutProvider {

    fun connectTimeout(): Int

    fun readTimeout(): Int

}

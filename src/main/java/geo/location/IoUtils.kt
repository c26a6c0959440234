/*
 * Stream helpers for reading a response body into memory.
 */
package geo.location

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object IoUtils {

    /**
     * Null is ignored and a failing close only prints its stack trace, so it can run in finally
     * blocks without replacing an earlier exception.
     */
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @Throws(IOException::class)
    fun copyStream(inp: InputStream, out: OutputStream): Long {
        // Copies until read returns -1 and returns the byte count; neither stream is closed here.
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var len: Int
        var total: Long = 0
        do {
            len = inp.read(buffer)
            if (len != -1) {
                out.write(buffer, 0, len)
                total += len.toLong()
            } else {
                return total
            }
        } while (true)
    }

}

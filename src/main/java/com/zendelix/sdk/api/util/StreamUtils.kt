package com.zendelix.sdk.api.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Stream helpers. */
public object StreamUtils {

    /** Copies all of [input] to [output]; neither is closed. */
    @JvmStatic
    @Throws(IOException::class)
    public fun copyStream(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }

    @JvmStatic
    @Throws(IOException::class)
    public fun getBytesFromStream(stream: InputStream): ByteArray = stream.readBytes()

    /** Reads [stream] to its end into memory, so the copy outlives the source. */
    @JvmStatic
    @Throws(IOException::class)
    public fun cloneStream(stream: InputStream): InputStream = ByteArrayInputStream(stream.readBytes())

    /** Writes [stream] to [file], creating its folder, and closes the stream. */
    @JvmStatic
    @Throws(IOException::class)
    public fun writeStreamToFile(stream: InputStream, file: File) {
        file.parentFile?.mkdirs()
        stream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
    }

    /** The bitmap as PNG; [recycle] frees the bitmap afterwards. */
    @JvmStatic
    public fun bitmapAsInputStream(bitmap: Bitmap, recycle: Boolean): InputStream {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        if (recycle) bitmap.recycle()
        return ByteArrayInputStream(bytes.toByteArray())
    }

    /** Null when the content can't be opened. */
    @JvmStatic
    public fun getStreamFromUri(context: Context, uri: Uri): InputStream? = try {
        context.contentResolver.openInputStream(uri)
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    public fun getBytesFromUri(context: Context, uri: Uri): ByteArray? = try {
        getStreamFromUri(context, uri)?.use { it.readBytes() }
    } catch (e: IOException) {
        null
    }
}

package app.login

import android.content.Context
import app.log.ResourceHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Keeps the flavor's registration background video (string resource
 * community__registration_video_url) as a file in the cache folder, so the login dialog plays it
 * without loading it each time. Without that resource there is no video.
 */
object RegistrationVideoCache {

    private fun videoFile(context: Context) = File(context.cacheDir, "registration_video.mp4")

    private fun videoUrl(context: Context): String? {
        val id = ResourceHelper.getResourceId(context, "community__registration_video_url", "string")
        return if (id == 0) null else context.getString(id).takeIf { it.isNotBlank() }
    }

    /** Loads the video into the cache unless it is there already; call it off the main thread. */
    @JvmStatic
    fun cacheRegistrationVideo(context: Context) {
        val url = videoUrl(context) ?: return
        val file = videoFile(context)
        if (file.length() > 0) return
        try {
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body ?: return
                if (!response.isSuccessful) return
                val partial = File(file.path + ".part")
                partial.outputStream().use { body.byteStream().copyTo(it) }
                partial.renameTo(file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** The path of the cached video, or null when none was cached. */
    @JvmStatic
    fun getVideoPath(context: Context): String? =
        videoFile(context).takeIf { videoUrl(context) != null && it.length() > 0 }?.path
}

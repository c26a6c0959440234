package app.image

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import de.geomobile.tourinfo.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Image files of the app: files the camera or a copy writes into (shared through the app's file
 * provider), the public folder the user's images are saved to, and the gallery's images of a time.
 */
object ImageFileUtils {

    private const val IMAGES_DIR = "images"

    private fun authority(context: Context) = context.packageName + ".files"

    private fun defaultName() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".jpg"

    /** A new, empty file under the app's files for an image of this name, as a shareable uri. */
    @JvmStatic
    fun createImageUri(fragment: Fragment, fileName: String?): Uri? {
        val context = fragment.context ?: return null
        val dir = File(context.filesDir, IMAGES_DIR).apply { mkdirs() }
        return try {
            val file = File(dir, fileName?.takeIf { it.isNotBlank() } ?: defaultName())
            file.createNewFile()
            FileProvider.getUriForFile(context, authority(context), file)
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @JvmStatic
    fun createDefaultImageUri(fragment: Fragment): Uri? = createImageUri(fragment, defaultName())

    /** Lets the camera app take a picture into the uri; the result comes to the fragment. */
    @JvmStatic
    fun startCameraIntent(fragment: Fragment, uri: Uri?, requestCode: Int) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        fragment.startActivityForResult(intent, requestCode)
    }

    /** The public folder for the user's images, created if asked; null without external storage. */
    @JvmStatic
    fun getMediaFolder(fragment: Fragment, create: Boolean): File? = getMediaFolder(fragment.requireContext(), create)

    private fun getMediaFolder(context: Context, create: Boolean): File? {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return null
        @Suppress("DEPRECATION")
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name))
        return if (!create || folder.isDirectory || folder.mkdirs()) folder else null
    }

    /** Copies a camera picture into the public folder when the user chose to keep them there. */
    @JvmStatic
    fun saveCameraImageToGallery(context: Context, uri: Uri) {
        val enabled = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.preference_key_app_general_save_images_to_storage), true)
        val folder = (if (enabled) getMediaFolder(context, true) else null) ?: return
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(File(folder, uri.lastPathSegment ?: defaultName())).use { input.copyTo(it) }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /** Saves a bitmap as a JPEG into the public folder; false when it could not be written. */
    @JvmStatic
    @JvmOverloads
    fun saveImage(context: Context, bitmap: Bitmap, fileName: String = defaultName()): Boolean {
        val folder = getMediaFolder(context, true) ?: return false
        return try {
            FileOutputStream(File(folder, fileName)).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: IOException) {
            false
        }
    }

    /** The gallery's images taken between the two times (epoch millis), oldest first. */
    @JvmStatic
    fun queryImageUris(context: Context, fromMillis: Long, toMillis: Long): List<Uri> {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uris = mutableListOf<Uri>()
        context.contentResolver.query(
            collection,
            arrayOf(MediaStore.Images.Media._ID),
            MediaStore.Images.Media.DATE_TAKEN + " >= ? AND " + MediaStore.Images.Media.DATE_TAKEN + " <= ?",
            arrayOf(fromMillis.toString(), toMillis.toString()),
            MediaStore.Images.Media.DATE_TAKEN + " ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(collection, cursor.getLong(0)))
            }
        }
        return uris
    }
}

/*
 * Reads the image back from the arguments and keeps each field that has a value as a bold label
 * followed by its text. These are joined into HTML and shown as the message of an alert dialog
 * titled with the image title.
 */
package app.image

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import app.dialog2.BaseDialogFragment
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import de.geomobile.tourinfo.R

/**
 * Shows what is known of an image: its title, description, author, source, licence and date.
 */
class ImageInfoDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val image = BundleUtils.getImage(arguments, ARG_IMAGE)
        val meta = image?.meta
        // The description prefers the long text over the teaser; the filter drops null and blank
        // values, so a missing field leaves no line. Only the first ten characters of the created
        // timestamp are kept.
        val rows = listOf(
            R.string.description to (image?.texts?.long ?: image?.teaserText),
            R.string.author to meta?.author?.name,
            R.string.source to meta?.source?.name,
            R.string.license to meta?.license?.short,
            R.string.date to meta?.timestamp?.createdAt?.take(10)
        ).filter { !it.second.isNullOrBlank() }
        // Lines are joined with <br>; with no rows left, the message is empty.
        val html = rows.joinToString("<br>") { (label, value) -> "<b>" + getString(label) + "</b>: " + value }
        return AlertDialog.Builder(requireContext())
            .setTitle(image?.title)
            .setMessage(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    companion object {
        private const val ARG_IMAGE = "image"

        @JvmStatic
        fun newInstance(image: Image) = ImageInfoDialog().apply {
            arguments = BundleUtils.put(Bundle(), ARG_IMAGE, image)
        }
    }
}

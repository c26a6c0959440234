/*
 * Builds its whole view in code from the arguments that newInstanceWithImages stores. The view is
 * a vertical column holding optional title and html text views, followed by a horizontally
 * scrolling row of image views, each loaded through ImageRequests. All image views share one
 * height. Clicks go to the listener field, which is annotated for delegation to the parent
 * fragment; while it is null, a tap does nothing.
 */
package app.image

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import app.log.LabelTextViews
import app.util.DimensionUtils

/**
 * A page widget: an optional title and html text (cut to [ARG_MAX_LINES] lines while collapsed; a tap
 * opens it) above images in a row (each full width when [ARG_FULL_WIDTH] is set). A tapped image goes
 * to the [OnImageClickListener] of the hosting fragment, whose usual answer is [handleImageClick].
 */
class ImageGalleryFragment : MapModuleFragment() {

    interface OnImageClickListener {
        fun onImageClicked(fragment: ImageGalleryFragment, images: List<Image>, image: Image)
    }

    @BaseFragment.Delegate(delegation = BaseFragment.Delegate.DelegateType.PARENT_FRAGMENT)
    private var listener: OnImageClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val args = requireArguments()
        // A missing images entry becomes an empty list, so the row stays empty while the rest of
        // the view is still built.
        val images = BundleUtils.getImages(args, ARG_IMAGES).orEmpty()
        val fullWidth = args.getBoolean(ARG_FULL_WIDTH)
        val height = DimensionUtils.dpToPx(context, if (fullWidth) 220f else 120f)
        val row = LinearLayout(context)
        images.forEach { image ->
            val imageView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = image.title
                // The whole list is passed with the tapped image so the receiver can page through
                // all of them.
                setOnClickListener { listener?.onImageClicked(this@ImageGalleryFragment, images, image) }
            }
            // A full-width image takes the display width, so one image fills a screen. Otherwise
            // the width is 4:3 of the height with integer division, e.g. a height of 361 px gives
            // 481 px.
            val width = if (fullWidth) resources.displayMetrics.widthPixels else height * 4 / 3
            row.addView(imageView, LinearLayout.LayoutParams(width, height))
            ImageRequests.loadObjectImage(context, OAGlide.with(this), null, null, image).into(imageView)
        }
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        args.getString(ARG_TITLE)?.let { title -> column.addView(TextView(context).apply { text = title }) }
        args.getString(ARG_HTML_TEXT)?.let { html ->
            column.addView(TextView(context).apply {
                LabelTextViews.setHtmlText(this, html)
                // Text is cut only when collapsible is set, to the stored line count or 5. A tap
                // lifts the limit to Int.MAX_VALUE, and nothing restores it.
                if (args.getBoolean(ARG_COLLAPSIBLE)) {
                    maxLines = args.getInt(ARG_MAX_LINES, DEFAULT_MAX_LINES)
                    setOnClickListener { maxLines = Int.MAX_VALUE }
                }
            })
        }
        // The row is wrapped in a horizontal scroll view, so images wider than the screen can be
        // scrolled to.
        column.addView(HorizontalScrollView(context).apply { addView(row) })
        markInitialized(column)
        return column
    }

    companion object {
        private const val ARG_FULL_WIDTH = "full_width"
        private const val ARG_TITLE = "title"
        private const val ARG_HTML_TEXT = "html_text"
        private const val ARG_IMAGES = "images"
        private const val ARG_MAX_LINES = "max_lines"
        private const val ARG_COLLAPSIBLE = "collapsible"
        private const val DEFAULT_MAX_LINES = 5

        @JvmStatic
        @JvmOverloads
        fun newInstance(fullWidth: Boolean, title: String?, htmlText: String?, images: List<Image>?, collapsible: Boolean = false) =
            newInstanceWithImages(fullWidth, title, htmlText, images, DEFAULT_MAX_LINES, collapsible)

        @JvmStatic
        fun newInstanceWithImages(fullWidth: Boolean, title: String?, htmlText: String?, images: List<Image>?, maxLines: Int, collapsible: Boolean) = ImageGalleryFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_FULL_WIDTH, fullWidth)
                putString(ARG_TITLE, title)
                putString(ARG_HTML_TEXT, htmlText)
                BundleUtils.put(this, ARG_IMAGES, images)
                putInt(ARG_MAX_LINES, maxLines)
                putBoolean(ARG_COLLAPSIBLE, collapsible)
            }
        }

        /** Opens [images] fullscreen at [image] from [host]. */
        @JvmStatic
        fun handleImageClick(host: BaseFragment, fragment: ImageGalleryFragment, images: List<Image>, image: Image) {
            // indexOf returns -1 when the image is not in the list; coerceAtLeast(0) then opens at
            // the first image instead.
            host.hostApi.startWithTransitions(ImageFullscreenFragment.createFromSnippetsAt(images, images.indexOf(image).coerceAtLeast(0)), null)
        }
    }
}

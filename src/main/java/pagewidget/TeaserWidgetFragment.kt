/*
 * Builds a teaser card with an image, a title, HTML text and a button created in code, taking
 * colors and layout from arguments the Factory writes. The light-text flag sets both the text
 * color and the theme the button is built with. A background color moves the image below the
 * content. In landscape, and only when a background color is set, the content and image are
 * rewired to sit side by side, with align_right choosing which side the image takes. A button tap
 * tries an in-app deep link first and falls back to a web view module.
 */
package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.WebViewModuleFragment
import de.geomobile.tourinfo.R
import app.util.dpToPx
import app.view.inflate.LayoutHolder
import app.log.LabelTextViews
import app.log.isLandscape
import app.color.parseColor

/**
 * Displays an image and a button with additional text dependent on [PageWidgetTeaserItem].
 */
class TeaserWidgetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_teaser_widget, inflater, container)

        val teaserContainer = holder.findView<ConstraintLayout>(R.id.teaser_widget_container)
        val teaserContent = holder.findView<LinearLayout>(R.id.teaser_widget_content)
        val titleView = holder.findView<TextView>(R.id.teaser_widget_title)
        val textView = holder.findView<TextView>(R.id.teaser_widget_text)
        val imageView = holder.findView<ImageView>(R.id.teaser_widget_image)

        // The image is read with BundleUtils.getImage under the same key that BundleUtils.put used
        // in create; nothing is loaded when it is absent.
        BundleUtils.getImage(arguments, "image")?.let { teaserImage ->
            OAGlide.with(this).load(OAImage.builder(teaserImage).build()).into(imageView)
        }

        LabelTextViews.setTextOrHide(
            titleView,
            arguments?.getString("header_title")
        )

        LabelTextViews.setHtmlTextOrHide(
            textView,
            arguments?.getString("text"),
            false
        )

        // Light text color uses the white button style, else the gray one
        val buttonStyle = if (arguments?.getBoolean("text_color_light", false) == true) {
            // let is typed to return Unit, so this block only sets the two text colors; the value
            // of the if branch is the style id on the line after it.
            ContextCompat.getColor(requireContext(), R.color.oa_white).let<Int, Unit> {
                titleView.setTextColor(it)
                textView.setTextColor(it)
            }
            R.style.AppTheme_Base_WhiteButton
        } else {
            R.style.AppTheme_Base_Gray3FButton
        }

        // The ContextThemeWrapper applies the chosen style to the button, because the button is
        // built in code rather than from the layout.
        StandardButton(ContextThemeWrapper(requireContext(), buttonStyle), null).also { button ->
            button.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Only the left and right margins are set, 12 dp each, converted with dpToPx; the
                // top and bottom margins stay 0.
                setMargins(requireContext().dpToPx(12f), 0, requireContext().dpToPx(12f), 0)
            }

            // The URL is read once and captured by the click listener.
            val buttonUrl = arguments?.getString("button_url")

            button.text = arguments?.getString("button_text")

            // A deep-link Intent wins, and return@setOnClickListener keeps the web view module
            // from opening too; with no Intent and a null URL, a tap does nothing.
            button.setOnClickListener { view ->
                // Try if the url can be handled by the app itself
                AppNavigation.intentForUrl(requireContext(), buttonUrl)?.let { deepLinkIntent ->
                    startActivity(deepLinkIntent)
                    return@setOnClickListener
                }

                buttonUrl?.let {
                    // Otherwise open the url in a module of the app
                    hostApi.startWithTransitions(WebViewModuleFragment.newInstance(it), null)
                }
            }

            // The button is appended last, so it sits after the children the layout already gives
            // teaserContent.
            teaserContent.addView(button)
        }

        val backgroundColor = arguments?.getString("color")
        // The image's layout params are read once and changed in both the color branch and the
        // landscape branch; assigning them back to layoutParams is what makes the view take up the
        // new constraints.
        val imageViewLayoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams

        // In case of a background color the image is placed below the content
        backgroundColor?.let { color ->
            teaserContainer.setBackgroundColor(color.parseColor)
            // The image's top is tied to the content's bottom, so the image sits below the content
            // instead of in its place from the layout.
            imageViewLayoutParams.topToBottom = R.id.teaser_widget_content
        }

        imageView.layoutParams = imageViewLayoutParams

        // Place content and image side by side
        if (requireContext().isLandscape && backgroundColor != null) {
            // These params are changed and assigned back only in landscape with a background
            // color; in any other case the content keeps its constraints from the layout.
            val contentParams = teaserContent.layoutParams as ConstraintLayout.LayoutParams

            // For each new side constraint, the opposite constraint to the parent edge is set to
            // UNSET, so each view is tied to the other and not also to the parent on that side.
            if (arguments?.getBoolean("align_right") == true) {
                // Image on the right side of the content
                contentParams.endToStart = R.id.teaser_widget_image
                contentParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                imageViewLayoutParams.startToEnd = R.id.teaser_widget_content
                imageViewLayoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            } else {
                // Mirrored case: the image comes first and the content starts at the image's end.
                imageViewLayoutParams.endToStart = R.id.teaser_widget_content
                imageViewLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                contentParams.startToEnd = R.id.teaser_widget_image
                contentParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            }

            // Both views get their params again because both params objects were changed.
            imageView.layoutParams = imageViewLayoutParams
            teaserContent.layoutParams = contentParams
        }

        return holder.root
    }

    companion object Factory {

        /**
         * Creates an instance of [TeaserWidgetFragment] by using the given [PageWidgetTeaserItem].
         */
        @JvmStatic
        fun create(pageWidgetTeaserItem: PageWidgetTeaserItem): TeaserWidgetFragment {
            // The strings go in first; the Bundle that BundleUtils.put returns then receives the
            // two booleans, and that Bundle becomes the fragment's arguments.
            val args = Bundle().apply {
                putString("header_title", pageWidgetTeaserItem.title)
                putString("text", pageWidgetTeaserItem.htmlText)
                putString("button_text", pageWidgetTeaserItem.buttonText)
                putString("button_url", pageWidgetTeaserItem.buttonUrl)
                putString("color", pageWidgetTeaserItem.backgroundColor)
            }
            return TeaserWidgetFragment().apply {
                arguments = BundleUtils.put(args, "image", pageWidgetTeaserItem.image).apply {
                    // align_right only records whether the appearance is RIGHT; any other
                    // appearance puts the image before the content in landscape.
                    putBoolean("text_color_light", pageWidgetTeaserItem.isTextColorLight)
                    putBoolean(
                        "align_right",
                        pageWidgetTeaserItem.appearance == PageWidgetTeaserItem.Appearance.RIGHT
                    )
                }
            }
        }
    }
}

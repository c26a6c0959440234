/*
 * Shows one carousel page: the constructor inflates an image, title and description inside a
 * scroll view and pushes that scroll view below the toolbar, then bind fills those views from a
 * page.
 */
package app.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import de.geomobile.tourinfo.R
import androidx.core.text.HtmlCompat

@SuppressLint("ViewConstructor")
internal class PanelPageView(context: Context, attrs: AttributeSet?) : BasePanelView(context, attrs) {
    private val titleView: TextView
    private val descriptionView: TextView
    private val imageView: ImageView
    private val scrollView: NestedScrollView

    init {
        val view = inflate(context, R.layout.list_item_paywall_carousel_panel, this)
        titleView = findViewById(R.id.title)
        descriptionView = findViewById(R.id.description)
        imageView = findViewById(R.id.image)
        scrollView = findViewById(R.id.scrollView)
        (scrollView.layoutParams as FrameLayout.LayoutParams).apply {
            // The top margin equals the toolbar height so the content starts below it; reassigning
            // the params applies the change.
            topMargin = toolBarPlaceholderHeight
            scrollView.layoutParams = this
        }
        view.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    override fun bind(panel: KnowledgePage) {
        // The image is loaded only when the page's primary image has an id; otherwise the image
        // view is left untouched. Both the placeholder and the error state show the empty image
        // drawable.
        panel.primaryImage?.id?.let {
            OAGlide.with(context)
                    .load(OAImage.builder(it).build())
                    .priority(Priority.NORMAL)
                    .placeholder(R.drawable.images_empty)
                    .error(R.drawable.images_empty)
                    .into(imageView)
        }

        titleView.text = panel.title
        // The short text may carry HTML markup; a null text becomes an empty string, which clears
        // the description.
        descriptionView.text = HtmlCompat.fromHtml(panel.texts.short ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}

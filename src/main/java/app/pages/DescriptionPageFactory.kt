/*
 * Turns a content's texts into a dialog page. createPage chooses which texts to show and joins
 * them, and create packs the title and HTML into the arguments Bundle. DescriptionPage reads both
 * back when its view is built. Because they travel in the arguments rather than in fields, a
 * dialog the framework recreates shows the same content.
 */
package app.pages

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.dialog2.BaseDialogFragment
import app.log.LabelTextViews
import app.log.ViewHelpers
import app.util.DimensionUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import de.geomobile.tourinfo.R

/**
 * Builds the full-screen page that shows a whole description (HTML) under a toolbar.
 */
object DescriptionPageFactory {

    /**
     * A knowledge page's long text is the page itself; other contents show their short text
     * followed by the long one.
     */
    @JvmStatic
    fun createPage(context: Context, detailed: OoiDetailed, isKnowledgePage: Boolean): BaseDialogFragment {
        val texts = detailed.texts
        // texts may be null, so each part may be null as well; the filter below drops null and
        // blank parts.
        val parts = if (isKnowledgePage) listOf(texts?.long) else listOf(texts?.short, texts?.long)
        // For example, a short text "A" and a long text "B" give "A<br><br>B"; a part that is
        // missing or blank leaves no stray separator.
        val html = parts.filter { !it.isNullOrBlank() }.joinToString("<br><br>")
        // The generic description label is used when the content has no title of its own.
        return create(detailed.title ?: context.getString(R.string.description), html)
    }

    @JvmStatic
    fun create(title: String?, html: String?): BaseDialogFragment = DescriptionPage().apply {
        arguments = Bundle().apply {
            putString(ARG_TITLE, title)
            putString(ARG_HTML, html)
        }
    }

    private const val ARG_TITLE = "description_title"
    private const val ARG_HTML = "description_html"

    class DescriptionPage : BaseDialogFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // STYLE_NORMAL with the app theme gives the page the app's own look instead of a
            // floating dialog frame.
            setStyle(STYLE_NORMAL, R.style.AppTheme)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = requireContext()
            val toolbar = Toolbar(context)
            val padding = DimensionUtils.dpToPx(context, 16f)
            val text = TextView(context).apply { setPadding(padding, padding, padding, padding) }
            LabelTextViews.setHtmlText(text, arguments?.getString(ARG_HTML))
            ViewHelpers.initDialogToolbar(this, toolbar, arguments?.getString(ARG_TITLE))
            return LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(toolbar)
                // Height 0 with weight 1 gives the scroll view all the height below the toolbar,
                // so long text scrolls while the toolbar stays in place.
                addView(ScrollView(context).apply { addView(text) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            }
        }
    }
}

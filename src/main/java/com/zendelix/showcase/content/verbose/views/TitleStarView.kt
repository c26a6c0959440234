/*
 * Shows a lodging's title with its star category placed before the first title line. Each bind
 * hides the module, passes the snippet to the title, and makes the module visible only for a
 * lodging snippet that has a star category. For such a lodging it draws the whole stars and shows
 * the subtitle view when there is a half star. It then posts two callbacks that rebuild the title
 * text with a first-line leading margin, using the measured widths of the rating and subtitle
 * views.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.action.VerboseActionListener
import app.format2.FormatterFactory
import app.pages.ContentModule
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.RatingView
import de.geomobile.tourinfo.R
import app.detail.OoiDetailView
import kotlin.math.floor
import app.util.DimensionUtils

class TitleStarView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), ContentModule, OoiDetailView {
    var titleView: TitleView? = null
    var ratingView: RatingView? = null
    var starsSubtitleView: TextView? = null

    // Indents the first title line so that it starts after the star rating
    private fun indentTitleByRating(view: TitleStarView) {
        val indentBy = DimensionUtils.dpToPxInt(view.context, 8F)
        // With no rating view this gives -indentBy + indentBy = 0; otherwise it is the rating
        // width plus an 8dp gap, e.g. 75px + 16px at density 2 = 91px.
        val indent = (view.ratingView?.measuredWidth ?: -indentBy) + indentBy
        val spannableString = SpannableString(view.titleView?.text)
        val margin = LeadingMarginSpan.Standard(indent, 0)
        // The span covers the whole text, but its rest-lines margin is 0, so only the first line
        // of the paragraph is shifted.
        spannableString.setSpan(margin, 0, view.titleView?.text?.length ?: 0, 0)
        view.titleView?.text = spannableString
        (view.parent as? View)?.invalidate()
    }

    // Indents the first title line by the width of the stars subtitle
    private fun indentTitleBySubtitle(view: TitleStarView) {
        // No gap is added here, and a missing subtitle view gives no indent.
        val indent = view.starsSubtitleView?.measuredWidth ?: 0
        val spannableString = SpannableString(view.titleView?.text)
        val margin = LeadingMarginSpan.Standard(indent, 0)
        spannableString.setSpan(margin, 0, view.titleView?.text?.length ?: 0, 0)
        view.titleView?.text = spannableString
        (view.parent as? View)?.invalidate()
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_title_star, this)
        titleView = findViewById(R.id.ooi_detailed_title)
        ratingView = findViewById(R.id.title_stars)
        starsSubtitleView = findViewById(R.id.title_stars_s)
        // These start hidden, and only bind makes them visible.
        ratingView?.visibility = View.GONE
        starsSubtitleView?.visibility = View.GONE
        visibility = View.GONE
    }

    override fun bind(oax: OAX?, requests: GlideRequests?, factory: FormatterFactory?, snippet: OoiSnippet?) {
        titleView?.bind(oax, requests, factory, snippet)

        // Everything is reset to hidden first so that a view bound again for a non-lodging does
        // not keep stars from an earlier bind.
        ratingView?.visibility = View.GONE
        starsSubtitleView?.visibility = View.GONE
        visibility = View.GONE
        if (snippet?.type == OoiType.LODGING) {
            val stars = (snippet as? LodgingSnippet)?.starCategory
            if (stars != null) {
                visibility = View.VISIBLE

                // Posting defers the indent until after the next layout pass, when the measured
                // widths are known; both callbacks replace the title text.
                ratingView?.post { indentTitleByRating(this) }
                starsSubtitleView?.post { indentTitleBySubtitle(this) }

                ratingView?.visibility = View.VISIBLE
                ratingView?.setStarResIds(R.drawable.ic_faved_star_15dp, -1, -1)
                // Only whole stars are drawn, e.g. 3.5 becomes 3.0, and the remainder check below
                // shows the subtitle for the half.
                ratingView?.setRating(floor(stars.stars()))
                if (stars.stars() % 1 == 0.5) {
                    starsSubtitleView?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun bind(oax: OAX?, requests: GlideRequests?, factory: FormatterFactory?, detailed: OoiDetailed?) {
        // Treats the detailed object as a snippet and reuses the snippet bind.
        bind(oax, requests, factory, detailed as OoiSnippet)
    }

    override fun setListener(actionListener: VerboseActionListener?) {}

    init {
        initViews(context)
    }
}

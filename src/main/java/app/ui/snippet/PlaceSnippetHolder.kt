/*
 * Binds place-like snippets into a row. The row has an image area, category and region, a teaser,
 * a partner badge, and an open-state or price label. bind resets these views and fills them from
 * the snippet, then calls applyAfterLayout last. The handle overloads adjust the row for
 * particular snippet kinds. Basket snippets get a colored background and a list overlay. Image
 * snippets get credits and a media-type badge. Guide snippets get a chip whose icon is loaded
 * asynchronously. showPhoto and showCredit decide whether image snippets show the title and the
 * category/credit line.
 */
package app.ui.snippet

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.extensions.creditText
import app.extensions.isClassifiedPoi
import app.extensions.openState
import app.extensions.priceInfo
import app.extensions.teaserText
import app.format.FormattedText
import app.format2.FormatterFactory
import app.log.ColorUtils
import app.log.LabelTextViews
import app.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.verbose.views.PropertyView
import com.zendelix.showcase.framework.views.ChipView
import de.geomobile.tourinfo.R
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class PlaceSnippetHolder @JvmOverloads constructor(
    contentView: ConstraintLayout,
    private val showPhoto: Boolean = true,
    private val showCredit: Boolean = false,
) : SnippetViewHolder(contentView) {

    /**
     * Kept so that its id can serve as the constraint target when the type indicator is pinned to
     * the row corner.
     */
    private val contentLayout: ConstraintLayout = contentView
    val imageView: ImageView?
    val overlayImage: ImageView?
    val categoryText: TextView?
    val separatorText: TextView?
    val regionText: TextView?
    val teaserText: TextView?
    private val chipView: ChipView?
    val typeIndicator: ImageView?
    val partnerContainer: LinearLayout?
    val closedLabel: PropertyView?
    val priceText: TextView?

    init {
        imageView = contentView.findViewById(R.id.image)
        overlayImage = contentView.findViewById(R.id.image_overlay)
        categoryText = contentView.findViewById(R.id.text_category)
        separatorText = contentView.findViewById(R.id.text_separator)
        regionText = contentView.findViewById(R.id.text_region)
        teaserText = contentView.findViewById(R.id.text_teaser)
        chipView = contentView.findViewById(R.id.snippet_chip_view)
        typeIndicator = contentView.findViewById(R.id.image_type_indicator)
        partnerContainer = contentView.findViewById(R.id.top_partner_container)
        closedLabel = contentView.findViewById(R.id.text_closed_label)
        priceText = contentView.findViewById(R.id.text_price_tag)
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        snippet: OoiSnippet,
    ) {
        // The base binding runs first, with its last argument false. The lines below then set
        // every view this holder owns, so nothing is carried over from an earlier bind.
        super.bind(oax, glideRequests, formatter, snippet, false)

        bindCategory(categoryText, separatorText, regionText, snippet)
        // The image area gets a neutral gray background. The basket handle replaces it with the
        // basket's own color.
        imageView?.setBackgroundColor(ContextCompat.getColor(oax.context, R.color.oa_gray_background))
        // The overlay and type badge start hidden. Only the basket and image handles show them
        // again.
        overlayImage?.visibility = View.GONE
        typeIndicator?.visibility = View.GONE

        // This local shadows the view field, so the view is reached through this.teaserText.
        val teaserText = snippet.teaserText
        if (teaserText != null) {
            this.teaserText?.visibility = View.VISIBLE
            this.teaserText?.text = teaserText
        } else {
            this.teaserText?.visibility = View.GONE
        }

        if (snippet.isClassifiedPoi) {
            partnerContainer?.visibility = View.VISIBLE
        } else {
            partnerContainer?.visibility = View.GONE
        }

        // Each recognised open state shows the label with its own text and color. Any other state
        // hides the label.
        when (snippet.openState) {
            OpenState.CLOSED -> {
                closedLabel?.setLabel(
                    R.string.openedState_closed,
                    ContextCompat.getColor(context, R.color.oa_open_state_closed),
                    true
                )
                closedLabel?.visibility = View.VISIBLE
            }

            OpenState.OPENED -> {
                closedLabel?.setLabel(
                    R.string.openedState_opened,
                    ContextCompat.getColor(context, R.color.oa_open_state_opened),
                    true
                )
                closedLabel?.visibility = View.VISIBLE
            }

            OpenState.PARTLY_OPENED -> {
                closedLabel?.setLabel(
                    R.string.partly_open,
                    ContextCompat.getColor(context, R.color.oa_open_state_partly),
                    true
                )
                closedLabel?.visibility = View.VISIBLE
            }

            else -> {
                closedLabel?.visibility = View.GONE
            }
        }

        // The price text is assigned even when it is null or empty. A non-empty price hides the
        // open-state label, so a closed place with a price shows only the price.
        val priceTag = snippet.priceInfo?.priceText
        this.priceText?.text = priceTag
        if (priceTag.isNullOrEmpty()) {
            this.priceText?.visibility = View.GONE
        } else {
            this.priceText?.visibility = View.VISIBLE
            closedLabel?.visibility = View.GONE
        }

        // Runs last so it sees the final text and visibility of every view set above.
        applyAfterLayout(snippet)
    }

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // The background color comes from the snippet's backgroundColor, parsed by ColorUtils.
        imageView?.setBackgroundColor(ColorUtils.parseColor(basketSnippet.backgroundColor))
        overlayImage?.let {
            overlayImage.setImageResource(R.drawable.ic_list_48dp)
            overlayImage.visibility = View.VISIBLE
        }
    }

    override fun handle(snippet: ImageSnippet?) {
        // The overlay shows a play icon for a YouTube video or for valid audio. In any other case
        // its visibility is left unchanged.
        overlayImage?.let {
            if (snippet?.videoInfo?.youtubeId != null) {
                overlayImage.setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                overlayImage.visibility = View.VISIBLE
            } else if (snippet?.audioInfo != null && snippet.audioInfo.isValid) {
                overlayImage.setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                overlayImage.visibility = View.VISIBLE
            }
        }

        // Only the non-null parts are kept and joined with spaces. For example, author "A" and
        // source "B" give "A B", which is inserted into the snippet's creditText resource or,
        // without one, photo_credit. The result is set as HTML on the category view.
        val creditParts = listOfNotNull(
            snippet?.meta?.author?.name,
            snippet?.meta?.license?.short,
            snippet?.meta?.source?.name
        )
        if (creditParts.isNotEmpty() && showCredit) {
            val creditPartsString = TextUtils.join(" ", creditParts)
            val creditString = FormattedText.createFromResource(
                context,
                snippet?.creditText ?: R.string.photo_credit
            )
                .setValue(creditPartsString)
                .build()

            LabelTextViews.setHtmlText(categoryText, creditString)
        }
        // The category line stays visible when either flag is set.
        categoryText?.visibility = if (showCredit || showPhoto) View.VISIBLE else View.GONE

        titleView.visibility = if (showPhoto) View.VISIBLE else View.GONE


        typeIndicator?.let { typeIndicator ->
            typeIndicator.visibility = View.VISIBLE
            // The badge icon defaults to the image icon. Audio takes precedence over video when
            // both are present.
            var imageRes = R.drawable.ic_image_white_16dp
            if (snippet?.audioInfo != null) {
                imageRes = R.drawable.ic_headphones_white_16dp
            } else if (snippet?.videoInfo != null) {
                imageRes = R.drawable.ic_video_white_16dp
            }
            typeIndicator.setImageResource(imageRes)
            typeIndicator.setBackgroundColor(
                ContextCompat.getColor(context, R.color.oa_transparent_dark_gray_background)
            )

            // When an image view exists, the badge is pinned to the top-start corner of the root,
            // and -1 clears its bottom and end constraints. Reassigning layoutParams makes the
            // view pick up the change.
            val constraintLayoutParams =
                (typeIndicator.layoutParams as ConstraintLayout.LayoutParams).also {
                    if (imageView != null) {
                        it.topToTop = contentLayout.id
                        it.startToStart = contentLayout.id
                        it.bottomToBottom = -1
                        it.endToEnd = -1
                    }
                }

            typeIndicator.layoutParams = constraintLayoutParams
        }

        // Adjust the category text constraints depending on whether the region text is shown.
        if (regionText?.visibility == View.GONE) {
            (categoryText?.layoutParams as? ConstraintLayout.LayoutParams)?.also {
                // A width of 0 together with an end constraint makes the category stretch to the
                // image's end edge.
                it.endToEnd = R.id.image
                it.width = 0
            }
        } else {
            (categoryText?.layoutParams as? ConstraintLayout.LayoutParams)?.also {
                // The end constraint is cleared and the width wraps the text, leaving room for the
                // region beside it.
                it.endToEnd = -1
                it.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)

        val category = guideSnippet.guideCategory
        // The chip replaces the title only when a chip view exists and the guide category has an
        // icon. The chip's color is parsed from the icon and its text is the guide's title.
        if (chipView != null && category != null && category.icon != null) {
            chipView.visibility = View.VISIBLE
            titleView.visibility = View.GONE
            chipView.setColor(ColorUtils.parseColor(category.icon.color))
            chipView.setText(guideSnippet.title)

            // The icon loads asynchronously and is applied at 24dp, converted to pixels, once
            // ready. Clearing the load does nothing to the chip.
            OAGlide
                .with(context)
                .load(category.icon.url)
                .into(object : CustomTarget<Drawable>() {

                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        chipView.setIconDrawable(resource, DimensionUtils.dpToPx(context, 24f))
                    }

                })
        } else if (chipView != null && chipView.visibility != View.GONE) {
            chipView.visibility = View.GONE
            titleView.visibility = View.VISIBLE
        }
    }

}

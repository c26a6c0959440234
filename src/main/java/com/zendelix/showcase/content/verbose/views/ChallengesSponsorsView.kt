/*
 * Builds the sponsor section of a challenge detail screen. One sponsor gets a header, a large
 * image, a teaser, and a name row between dividers; two or more get a header and a horizontal
 * strip of logos. bind clears the children and the recorded transition pairs, then showSponsors
 * stores the challenge and builds the layout. Every image, row and teaser routes taps through
 * openOrganization, which sends OoiAction.OPEN_ORGANIZATION to the listener. Each sponsor image is
 * recorded with its transition name, and getSharedElements returns these without duplicate names
 * for shared element transitions.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.action.OoiAction
import app.action.VerboseActionListener
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import app.format2.FormatterFactory
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import de.geomobile.tourinfo.R
import app.detail.OoiDetailView
import app.ui.IconImageProvider
import app.util.dpToPx

class ChallengesSponsorsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OoiDetailView,
    IconImageProvider.ImageUrlListener {
    /**
     * Images load only when this is non-null; bind sets it before any image is created.
     */
    private var glideRequests: GlideRequests? = null
    private var listener: VerboseActionListener? = null

    /**
     * Set only once at least one sponsor exists; while it is null, openOrganization ignores taps.
     */
    private var challenge: Challenge? = null
    /**
     * Holds one entry for each sponsor image created since the last bind, in creation order;
     * duplicate names are removed later, in getSharedElements.
     */
    private val transitionPairs: MutableList<Pair<View, String?>> = mutableListOf()

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        if (detailed.type == OoiType.CHALLENGE && detailed is Challenge) {
            this.glideRequests = glideRequests
            removeAllViews()
            // Clearing this together with removeAllViews keeps the recorded pairs pointing only at
            // views that are still attached.
            transitionPairs.clear()
            showSponsors(detailed)
        }
    }

    override fun setListener(listener: VerboseActionListener?) {
        this.listener = listener
    }

    /**
     * An image view to display Organization's primary image.
     */
    private fun createSponsorImage(
        snippet: OrganizationSnippet,
        imageSize: Int,
        showBackground: Boolean,
        addPadding: Boolean
    ): ImageView {
        val imageView = ImageView(context)
        if (showBackground) {
            imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.oa_gray_f3))
        }
        if (addPadding) {
            val padding = imageView.context.dpToPx(20f)
            // Adds 20dp of padding above and below and none at the sides, so the image sits in a
            // gray band when showBackground is also set.
            imageView.setPadding(0, padding, 0, imageView.context.dpToPx(20f))
        }
        // The name is derived from the primary image id, so two sponsors sharing an image id get
        // the same name, and getSharedElements keeps only the first of them.
        ViewCompat.setTransitionName(imageView, IconImageProvider.transitionNameFor(null, snippet.primaryImage.id))

        // Requests the image at imageSize width with its aspect ratio kept, decodes it in full
        // ARGB at the size served, with low priority and a crossfade; nothing loads if
        // glideRequests is null.
        glideRequests?.load(
            OAImage.builder(snippet.primaryImage.id)
                .alpha(true)
                .maintainAspectWidth(imageSize)
                .build()
        )
            ?.priority(Priority.LOW)
            ?.format(DecodeFormat.PREFER_ARGB_8888)
            ?.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            ?.transition(DrawableTransitionOptions.withCrossFade())
            ?.into(imageView)

        // Each image carries its own tap handler, so it also works inside the multi-sponsor strip,
        // where there is no row around it.
        imageView.setOnClickListener {
            openOrganization()
        }

        // For shared element transition
        ViewCompat.getTransitionName(imageView).let {
            Pair<View, String?>(imageView, it)
        }.let {
            // Pair equality compares both the view and the name, so this only blocks adding the
            // same view twice; a new image view always makes a new entry.
            if (!transitionPairs.contains(it)) {
                transitionPairs.add(it)
            }
        }

        return imageView
    }

    /**
     * A clickable row with sponsor's primary image and name.
     */
    private fun createSponsorRow(snippet: OrganizationSnippet, spacingH: Int, spacingV: Int) {
        // Container
        val container = LinearLayout(context).apply {
            // The container is a horizontal row holding the image and the name.
            orientation = LinearLayout.HORIZONTAL
            val outValue = TypedValue()
            // Resolves the theme's selectable background so the whole row shows touch feedback.
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            setBackgroundResource(outValue.resourceId)
            setPadding(spacingH, spacingV, spacingH, spacingV)
        }

        // Sponsor's primary image
        val imageSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
        // Without an image id the row shows only the sponsor name.
        if (snippet.primaryImage != null && snippet.primaryImage.id != null) {
            val image = createSponsorImage(snippet, imageSize, false, false)
            // The image is a square of the preview size, centred vertically in the row.
            val imageParams = LinearLayout.LayoutParams(imageSize, imageSize).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            container.addView(image, imageParams)
        }

        // Sponsor's name
        container.addView(
            TextView(context).apply {
                text = snippet.title
                textSize = 16f
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                .apply {
                    gravity = Gravity.CENTER_VERTICAL
                    marginStart = context.dpToPx(4f)
                }
        )

        // Container style and size
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, context.dpToPx(60f)))

        // The row and its image both open the organization, so a tap anywhere on the row has the
        // same effect.
        container.setOnClickListener {
            openOrganization()
        }
    }

    /**
     * A clickable teaser text.
     */
    private fun createTeaserView(snippet: OrganizationSnippet, spacingH: Int, spacingV: Int) {
        TextView(context).apply {
            text = snippet.teaserText
            textSize = 16f
            // The teaser is limited to two lines and ends in an ellipsis when longer.
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setBackgroundColor(ContextCompat.getColor(this.context, R.color.oa_gray_f3))
            // There is no top padding, so the teaser joins the gray-backed image added just above
            // it in the single-sponsor layout.
            setPadding(spacingH, 0, spacingH, this.context.dpToPx(20f))
            setOnClickListener {
                openOrganization()
            }
        }.let {
            addView(it, LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * A section header.
     */
    private fun addSectionHeader(sectionTitle: String, spacingH: Int, spacingV: Int) {
        TextView(context).apply {
            text = sectionTitle
            textSize = 14f
            // Section headers use the same gray text colour as the check-in explanation.
            setTextColor(ContextCompat.getColor(this.context, R.color.oa_gray_6f))
            setPadding(spacingH, spacingV, spacingH, spacingV)
        }.let {
            addView(it, LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Every sponsor view calls this. The action carries no sponsor reference, so all taps dispatch
     * the same action for the stored challenge.
     */
    private fun openOrganization() {
        val c = challenge ?: return
        val actionListener = listener ?: return
        val action = OoiAction.OPEN_ORGANIZATION
        if (action.isActionAvailable(context, c)) {
            actionListener.onAction(action)
        }
    }

    private fun showSponsors(challenge: Challenge) {
        // A null or empty sponsor list leaves the view empty and the challenge unstored, so taps
        // cannot fire.
        if (challenge.sponsoredBy.isNullOrEmpty()) return

        // Stored before any clickable view exists, so openOrganization can always find the
        // challenge once views are shown.
        this.challenge = challenge

        val spacingH = context.dpToPx(16f)
        val spacingV = context.dpToPx(6f)

        orientation = VERTICAL
        visibility = View.VISIBLE

        // For a single sponsor, show teaser text and image
        if (challenge.sponsoredBy?.size == 1) {
            // This branch handles exactly one sponsor, so the else branch below always has at
            // least two.
            val sponsor = challenge.sponsoredBy[0]
            addSectionHeader(
                resources.getString(R.string.sponser_coopWithOurPartner),
                spacingH,
                spacingV
            )

            // Sponsor's primary image
            if (sponsor.primaryImage != null && sponsor.primaryImage.id != null) {
                // Doubles the preview size for the single large image, for example 48px becomes
                // 96px.
                val imageSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size) * 2
                val image = createSponsorImage(
                    sponsor,
                    imageSize,
                    true,
                    true
                )
                // The image spans the full width, with its height following the loaded image.
                val imageParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                addView(image, imageParams)
            }

            // Teaser
            if (sponsor.teaserText != null) {
                createTeaserView(sponsor, spacingH, spacingV)
            }

            // Divider
            addView(
                DividerView(context, false, false),
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )

            // Sponsor's row
            createSponsorRow(sponsor, spacingH, spacingV)

            // Divider
            addView(DividerView(context, false, false),
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        }

        // Multiple sponsors
        else {
            addSectionHeader(resources.getString(R.string.challenges_sponsoredby_multiple), spacingH, spacingV)

            // Sponsors' logos
            val sponsorsContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setBackgroundColor(ContextCompat.getColor(this.context, R.color.oa_gray_f3))
                setPadding(0, spacingH, 0, spacingH)
            }
            // Splits the screen width by twice the sponsor count; for example, 1080px with 3
            // sponsors gives 180px per logo, leaving room between them.
            val imageSize = resources.displayMetrics.widthPixels / (challenge.sponsoredBy.size * 2)
            challenge.sponsoredBy.forEach {
                // Sponsors without an image id are skipped, but they still count in the size
                // division above.
                if (it.primaryImage?.id != null) {
                    val image = createSponsorImage(
                        it,
                        imageSize,
                        true,
                        true
                    )
                    sponsorsContainer.addView(
                        image,
                        LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    )
                }
            }
            addView(
                sponsorsContainer,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            )
        }
    }

    /**
     * The extras argument is ignored. The result keeps the first pair for each distinct transition
     * name, in the order the images were created.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val seenNames = HashSet<String?>()
        val transitionViews = ArrayList<Pair<View, String>>()
        for (pair in transitionPairs) {
            // HashSet.add returns false for a name already seen, including a repeated null, so
            // later pairs with that name are dropped.
            if (seenNames.add(pair.second)) {
                @Suppress("UNCHECKED_CAST")
                transitionViews.add(pair as Pair<View, String>)
            }
        }
        return transitionViews
    }
}

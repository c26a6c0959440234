/*
 * Shows a detail screen's main image from an inflated layout, along with an optional icon overlay,
 * a count badge and a credit line. updateImage is the full path: it makes the view visible, sets
 * the badge and overlay, starts a Glide load, and fills the credits from the matching primary
 * image or else from the first image. showImage only starts a load. The imageRequested flag links
 * these two calls so that a load started by showImage is not repeated by the updateImage call that
 * follows it. Placeholder and error drawables fall back to a default when no resource has been
 * set.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pair

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image

import de.geomobile.tourinfo.R

import app.extensions.creditText
import app.format.FormattedText
import app.image.ImageRequests
import app.log.LabelTextViews
import app.log.ViewHelpers

import java.util.Locale

import app.compat.ContextColors

import transitions.GlideTransitions

import app.ui.IconImageProvider

import app.image.ImageViewHelper

open class PrimaryImageView : ConstraintLayout, IconImageProvider.ImageUrlListener {

    lateinit var image: ImageView
    private lateinit var iconOverlay: ImageView
    private lateinit var textImageCount: TextView

    lateinit var textAuthor: TextView

    /**
     * Set by loadImage, then read and cleared by updateImage. After a showImage, the next
     * updateImage therefore skips its own load, and any updateImage after that loads again.
     */
    private var imageRequested = false

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * init sets both flags to true, so the false initial values hold only during construction.
     */
    private var showImageCount = false
    private var showCopyright = false

    /**
     * 0 means unset; the getters below then fall back to a default drawable.
     */
    @DrawableRes
    private var placeholderResId = 0

    @DrawableRes
    private var errorResId = 0

    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.view_primary_image, this)

        showImageCount = true
        showCopyright = true

        image = findViewById(R.id.primary_image_image)
        iconOverlay = findViewById(R.id.primary_image_icon_overlay)

        ViewHelpers.fitImageToScreenHeight(image)

        textImageCount = findViewById(R.id.primary_image_text_image_count)
        textImageCount.visibility = View.GONE

        textAuthor = findViewById(R.id.primary_image_text_author)

        // INVISIBLE still reserves the view's layout space, unlike GONE. The view stays this way
        // until updateImage or showImage makes it visible.
        if (!isInEditMode) visibility = View.INVISIBLE

        val outValue = TypedValue()
        // Resolves the theme's selectableItemBackground to a drawable resource id and sets it as
        // the image's foreground, so the touch feedback is drawn over the picture.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        val backgroundResId = outValue.resourceId

        image.foreground = ContextColors.getDrawable(context, backgroundResId)
    }

    private fun loadImage(
        glideRequests: GlideRequests?,
        transitionName: String?,
        imageUrl: String?,
        thumbnailUrl: String?,
        imageId: String?
    ) {
        imageRequested = true

        ImageViewHelper.setTransitionName(image, transitionName)

        ImageRequests.loadImageForId(
            context,
            glideRequests,
            imageUrl,
            thumbnailUrl,
            imageId
        )
            .placeholder(getPlaceholderResId())
            .error(getErrorImageResId())
            .transition(GlideTransitions.defaultTransition())
            .into(image)
    }

    open fun updateImage(
        glideRequests: GlideRequests?,
        transitionName: String?,
        imageUrl: String?,
        thumbnailUrl: String?,
        imageId: String?,
        credits: String?,
        images: List<Image>?,
        @DrawableRes imageOverlayResId: Int
    ) {
        visibility = View.VISIBLE

        // The badge appears only for two or more images; for example, three images show "3". A
        // single image, no images or a disabled badge all hide it.
        if (!images.isNullOrEmpty() && images.size > 1 && showImageCount) {
            textImageCount.visibility = View.VISIBLE
            textImageCount.text = String.format(Locale.getDefault(), "%d", images.size)
        } else {
            textImageCount.visibility = View.GONE
        }

        if (imageOverlayResId != 0) {
            iconOverlay.setImageDrawable(resources.getDrawable(imageOverlayResId, null))
            iconOverlay.visibility = View.VISIBLE
        }

        // Skips a duplicate request when showImage already started one for this image.
        if (!imageRequested) {
            loadImage(glideRequests, transitionName, imageUrl, thumbnailUrl, imageId)
        }

        imageRequested = false

        // This is the default credit string. It is replaced only when the primary image matching
        // imageId is found below.
        var creditStringResId = R.string.photo_credit

        val textCredits = mutableListOf<String>()
        // The first image whose id equals imageId and that carries the IS_PRIMARY relation
        // supplies both the credits and the string resource; the loop then stops.
        if (imageId != null && !images.isNullOrEmpty()) {
            for (currentImage in images) {
                if (currentImage.id == imageId && currentImage.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    textCredits.addAll(collectCredits(currentImage))
                    creditStringResId = creditText(currentImage)

                    break
                }
            }
        }

        if (showCopyright) {
            if (!images.isNullOrEmpty()) {
                if (textCredits.size == 0) {
                    textCredits.addAll(collectCredits(images[0]))
                }

                // For example, the credits author "A", license "B" and source "C" join to "A, B,
                // C".
                val textCreditsString = TextUtils.join(", ", textCredits)

                // The size check comes first, so setHtmlText is never called with an empty credit
                // list.
                if (textCredits.size != 0 && LabelTextViews.setHtmlText(
                        textAuthor,
                        FormattedText.createFromResource(
                            context,
                            creditStringResId
                        ).setValue(
                            textCreditsString
                        ).build()
                    )
                ) {
                    textAuthor.visibility = View.VISIBLE
                } else {
                    textAuthor.visibility = View.INVISIBLE
                }
            } else {
                textAuthor.visibility = View.INVISIBLE
            }
        } else {
            textAuthor.visibility = View.GONE
        }
    }

    /**
     * Does nothing for a null imageId. It loads the image without touching the badge, overlay or
     * credits, and leaves imageRequested set for the next updateImage.
     */
    open fun showImage(
        glideRequests: GlideRequests,
        transitionName: String?,
        imageUrl: String?,
        thumbnailUrl: String?,
        imageId: String?
    ) {
        if (imageId != null) {
            visibility = View.VISIBLE
            loadImage(glideRequests, transitionName, imageUrl, thumbnailUrl, imageId)
        }
    }

    fun getShowCopyright() = showCopyright

    fun setShowCopyright(showCopyright: Boolean) {
        // Visibility changes at once, even before any credit text has been set; the next
        // updateImage recomputes it from the images.
        if (showCopyright) textAuthor.visibility = View.VISIBLE else textAuthor.visibility = View.GONE

        this.showCopyright = showCopyright
    }

    fun setShowImageCount(showImageCount: Boolean) {
        if (showImageCount) textImageCount.visibility = View.VISIBLE else textImageCount.visibility = View.GONE

        this.showImageCount = showImageCount
    }

    /**
     * Example: if neither resource is set, both getters return the default drawable; if only the
     * placeholder is set, errors show the placeholder too.
     */
    @DrawableRes
    fun getErrorImageResId() = if (errorResId == 0) getPlaceholderResId() else errorResId

    @DrawableRes
    fun getPlaceholderResId() = if (placeholderResId == 0) R.drawable.ic_image_snippet_fg_48dp else placeholderResId

    fun setErrorImageResId(@DrawableRes resId: Int) {
        errorResId = resId
    }

    fun setPlaceHolderResId(@DrawableRes resId: Int) {
        placeholderResId = resId
    }

    /**
     * Collects, in this order, the author name, the short license and the source name, skipping
     * any that are missing. A missing meta yields an empty list.
     */
    fun collectCredits(image: Image): List<String> {
        val result: MutableList<String> = ArrayList()

        if (image.meta?.author?.name != null) {
            result.add(image.meta!!.author!!.name!!)
        }

        if (image.meta?.license?.short != null) {
            result.add(image.meta!!.license!!.short!!)
        }

        if (image.meta?.source?.name != null) {
            result.add(image.meta!!.source!!.name!!)
        }

        return result
    }

    fun updateImageWithoutOverlay(
        glideRequests: GlideRequests?,
        transitionName: String?,
        imageUrl: String?,
        thumbnailUrl: String?,
        imageId: String?,
        images: List<Image>?
    ) {
        // Passes 0 as the overlay resource, so the overlay is not changed.
        updateImage(glideRequests, transitionName, imageUrl, thumbnailUrl, imageId, null, images, 0)
    }

    /**
     * Includes only the image and the count badge, and each only when it has a transition name;
     * loadImage gives the image its name. The extras are not used.
     */
    override fun getTransitionElements(vararg extras: Any?): List<Pair<View, String>> {
        val pairs = ArrayList<Pair<View, String>>()

        ImageViewHelper.getTransitionName(image)?.let {
            pairs.add(Pair(image, it))
        }

        ImageViewHelper.getTransitionName(textImageCount)?.let {
            pairs.add(Pair(textImageCount, it))
        }

        return pairs
    }
}

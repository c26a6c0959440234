package com.zendelix.showcase.content

import android.content.Context
import android.util.AttributeSet
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * A primary image that knows the images it stands for: a tap on it reports the image shown
 * (the one loaded, else the first of the list) to the item click listener.
 */
open class ViewPagerPrimaryImageView : PrimaryImageView {

    private var requests: GlideRequests? = null
    val glideRequests: GlideRequests? get() = requests

    private var images: List<Image> = emptyList()
    private var shownImageId: String? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun updateImage(
        glideRequests: GlideRequests?,
        transitionName: String?,
        imageUrl: String?,
        thumbnailUrl: String?,
        imageId: String?,
        credits: String?,
        images: List<Image>?,
        imageOverlayResId: Int
    ) {
        this.images = images.orEmpty()
        shownImageId = imageId
        super.updateImage(glideRequests, transitionName, imageUrl, thumbnailUrl, imageId, credits, images, imageOverlayResId)
    }

    fun setGlideRequests(glideRequests: GlideRequests?) {
        requests = glideRequests
    }

    fun setItemClickListener(listener: ((Image) -> Unit)?) {
        image.setOnClickListener(if (listener == null) null else { _ ->
            (images.firstOrNull { it.id == shownImageId } ?: images.firstOrNull())?.let { listener(it) }
        })
    }
}

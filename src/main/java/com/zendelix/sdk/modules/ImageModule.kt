/*
 * Builds image URLs from an image id and optional image options; both the id and the URL may be
 * null.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.api.image.BaseImageOptions

/** URLs of images by id. */
public interface ImageModule : BaseModule {
    public fun getImageUrl(imageId: String?): String?
    public fun getImageUrl(imageId: String?, options: BaseImageOptions?): String?
}

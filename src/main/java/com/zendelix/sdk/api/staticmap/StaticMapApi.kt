package com.zendelix.sdk.api.staticmap

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.image.BaseImageOptions
import com.zendelix.sdk.modules.StaticMapModule

/**
 * Builds static map image URLs without sending a request. It serves
 * StaticMapModule.getStaticMapUrl, which StaticMapImage.createUrl calls with itself as the
 * options. An id must match one or more digits, so "12a" or an empty string yields null. With null
 * options, the format falls back to jpg.
 */
internal class StaticMapApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), StaticMapModule {

    /** staticmap/<ooiId>, with the image size as `size` and PNG for alpha; null for a non-numeric id. */
    override fun getStaticMapUrl(ooiId: String, options: BaseImageOptions?): String? {
        if (!ooiId.matches(Regex("[0-9]+"))) return null
        return getBaseUriBuilder()
            .appendPath("staticmap")
            .appendPath(ooiId)
            .appendQueryParameter("size", options?.mSize?.value())
            .appendQueryParameter("format", if (options?.mEnableAlpha == true) "png" else "jpg")
            .build()?.toString()
    }
}

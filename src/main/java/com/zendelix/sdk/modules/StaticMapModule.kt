package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.api.image.BaseImageOptions

/** URLs of static map images of content objects. */
public interface StaticMapModule : BaseModule {
    public fun getStaticMapUrl(ooiId: String, options: BaseImageOptions?): String?
}

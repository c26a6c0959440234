package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule

/** URLs of the images made for sharing a content object. */
public interface SocialShareImageModule : BaseModule {
    public fun getSocialImageUrl(ooiId: String?, imageId: String?, size: Size?, distanceUnitTypeImperial: Boolean): String?
    public fun getSocialMapUrl(ooiId: String?, size: Size?, distanceUnitTypeImperial: Boolean): String?

    /** The size of a share image: the `size` query parameter. */
    public enum class Size(@JvmField public val mIdentifier: String) {
        BEST("best")
    }
}

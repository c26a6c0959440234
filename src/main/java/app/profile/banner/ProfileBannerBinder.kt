package app.profile.banner

import app.format2.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

/**
 * A binder for [ProfileBannerView]s.
 */
interface ProfileBannerBinder {
    /**
     * @param glideRequests Glide.with().
     * @param profileBanners the banners to show.
     */
    fun showProfileBanners(
        oax: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        profileBanners: List<ProfileBanner>
    )

    /**
     * The listener gets the button URL of whichever banner is tapped.
     */
    fun setUrlClickListener(listener: UrlClickListener)
}

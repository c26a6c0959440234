/*
 * Rebuilds its children from the banner list on every call and hides itself when the list is
 * empty.
 */
package app.profile.banner

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.format2.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

/** The column of profile banners on My Page, one [ProfileBannerView] a banner. */
class ProfileBannersView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ProfileBannerBinder {

    private var listener: UrlClickListener? = null

    init {
        orientation = VERTICAL
    }

    override fun showProfileBanners(oax: OAX, glideRequests: GlideRequests, formatterFactory: FormatterFactory, profileBanners: List<ProfileBanner>) {
        // Old banners are removed first, so repeated calls do not stack views.
        removeAllViews()
        profileBanners.forEach { banner ->
            addView(ProfileBannerView(context).apply {
                bind(glideRequests, banner)
                // The listener reaches only banners created after setUrlClickListener, so set it
                // before showProfileBanners; views already shown are not updated.
                listener?.let { setButtonClickListener(it) }
            })
        }
        visibility = if (profileBanners.isEmpty()) GONE else VISIBLE
    }

    override fun setUrlClickListener(listener: UrlClickListener) {
        this.listener = listener
    }
}

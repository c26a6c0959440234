/*
 * Publishes profile banners from the community incentives API, adding the active session token to
 * each banner's button link when a session token exists.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import app.livedata.BroadcastLiveData

class ProfileBannersLiveData(app: Application) : BroadcastLiveData<List<ProfileBanner>>(app) {

    override fun onUpdate() {
        oax
            .communityX()
            .incentives()
            .profileBanners("3.12.0")
            .async {
                setBannersWithToken(this, it)
            }
    }

    private fun setBannersWithToken(
        liveData: ProfileBannersLiveData,
        profileBanners: CommunityResult<List<ProfileBanner>>?
    ) {
        // A missing result becomes an empty list, so observers get an empty list rather than null.
        val banners = profileBanners?.data ?: emptyList()
        val token: String? = liveData.oax
            .communityX()
            .user()
            .activeSession?.token
        // Append the session token to banner links that don't carry one yet
        liveData.value = if (token != null) {
            banners.map { banner ->
                val url = banner.buttonUrl?.let(Uri::parse) ?: return@map banner
                // A link that already has a token parameter is left as it is. Otherwise buildUpon
                // keeps the existing query and appends token, so a link with a=1 becomes
                // a=1&token=<session token>.
                if (url.getQueryParameter("token") == null) {
                    val builtUrl = url.buildUpon().appendQueryParameter("token", token).build()
                    banner.newBuilder().buttonUrl(builtUrl.toString()).build()
                } else {
                    banner
                }
            }
        } else {
            banners
        }
    }
}

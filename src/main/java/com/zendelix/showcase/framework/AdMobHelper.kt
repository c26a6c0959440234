/*
 * Decides, for a list of AdMobView banners, whether each is shown or collapsed, and prepares the
 * ones that are shown. Every public entry point first returns early when the
 * R.bool.firebase__admob__enabled resource is false, then funnels into updateBanners. The consent
 * variants subscribe through MembershipGuards and rerun that decision each time a user-present
 * value arrives, passing it as showBanner. Banners inside a RecyclerView stay 0x0 until their
 * onShownCallback fires; they then get their old size back and the adapter is refreshed.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.views.AdMobView
import de.geomobile.tourinfo.R
import app.dialog2.BaseDialogFragment
import app.extensions.isClassifiedPoi
import app.membership.MembershipGuards
import ui.header.PagingRecyclerViewAdapter

object AdMobHelper {

    enum class BannerType(private val internalValue: Int) {
        EXTERNAL(1),
        EXTERNAL_SMALL(2),
        ZENDELIX_INTERNAL(3),
        DISCOVER(4);

        companion object
    }

    @JvmStatic
    fun updateBanners(context: Context?,
                      recyclerViewAdapter: PagingRecyclerViewAdapter<*>? = null,
                      position: Int? = null,
                      showBanner: Boolean?,
                      detailedOoi: OoiDetailed?,
                      adMobViews: List<AdMobView?>) {

        // The check only returns on an explicit false; a null context yields null, so the method
        // carries on and the banners are still processed.
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        val application = OAApplication.getServices(context)
        // A missing services object counts as not ad-free.
        val isAdFree = application?.isAdFree == true

        adMobViews.forEach { banner ->
            val allowAdmob = !isAdFree && showBanner != true && !(detailedOoi != null && isClassifiedPoi(detailedOoi))

            // A banner is allowed only when the app is not ad-free, showBanner is not true, and
            // the detailed item, if there is one, is not a classified POI. A null showBanner
            // counts as not true, so showBanner=null with no item shows the banner, while
            // showBanner=true always hides it.
            if (!allowAdmob) {
                banner?.visibility = View.GONE
                // Also collapse the size so the hidden banner takes no space
                banner?.layoutParams = banner?.layoutParams?.apply {
                    width = 0
                    height = 0
                } ?: ViewGroup.LayoutParams(0, 0)
            } else {
                // The RecyclerView path needs both the adapter and the position; if either is
                // missing, the banner is simply made visible.
                if (recyclerViewAdapter != null && position != null) {
                    // The size is saved before the 0x0 params replace it, because the callback
                    // later restores width and height from this copy; if the banner had no params,
                    // both become 0.
                    val oldLayoutParams = banner?.layoutParams
                    // Keep the ad hidden and sized 0x0 until it has been shown
                    banner?.apply {
                        visibility = View.GONE
                        layoutParams = RecyclerView.LayoutParams(0, 0)

                        // post defers the restore to the view's message queue, so it runs after
                        // the callback returns. Width and height are copied onto the RecyclerView
                        // params set above, and notifyDataSetChanged makes the list lay out the
                        // row again at its restored size.
                        onShownCallback = {
                            post {
                                // Restore the original size and refresh the adapter
                                this.apply {
                                    visibility = View.VISIBLE
                                    layoutParams = layoutParams?.apply {
                                        width = oldLayoutParams?.width ?: 0
                                        height = oldLayoutParams?.height ?: 0
                                    }
                                    recyclerViewAdapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                } else {
                    banner?.visibility = View.VISIBLE
                }

                // Runs for every allowed banner on both paths, after visibility and size have been
                // set.
                banner?.setOoi(detailedOoi)
                banner?.reset()
            }
        }
    }

    @JvmStatic
    fun showBanners(context: Context?, showBanner: Boolean?, adMobViews: List<AdMobView?>) {
        // No adapter or position is passed, so updateBanners takes the plain visible-or-collapsed
        // path.
        updateBanners(context, showBanner = showBanner, detailedOoi = null, adMobViews = adMobViews)
    }

    @JvmStatic
    fun showBanner(context: Context?, showBanner: Boolean?, adMobView: AdMobView?) {
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        // The single banner is wrapped into a list so the same loop in updateBanners handles it.
        showBanners(context, showBanner, CollectionUtils.wrap(adMobView))
    }

    @JvmStatic
    fun showBannerOnConsent(fragment: BaseFragment, banner: AdMobView?) {
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        // Each value the guard delivers reapplies the decision, so a later true hides a banner
        // that was shown earlier.
        MembershipGuards.observeUserPresentView(fragment) { userPresent ->
            showBanner(fragment.context, userPresent, banner)
        }
    }

    @JvmStatic
    fun showBannerOnContentConsent(fragment: BaseDialogFragment, banner: AdMobView?) {
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        // Works like showBannerOnConsent, but for dialog fragments, through the compat observer.
        MembershipGuards.observeUserPresentViewCompat(fragment) { userPresent ->
            showBanner(fragment.context, userPresent, banner)
        }
    }

    @JvmStatic
    fun showBannersOnConsent(fragment: BaseFragment, detailedOoi: OoiDetailed?, adMobViews: List<AdMobView>) {
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        // Unlike the single-banner variants, this passes the detailed item on, so a classified POI
        // keeps all of its banners collapsed.
        MembershipGuards.observeUserPresentView(fragment) { userPresent ->
            updateBanners(fragment.context, showBanner = userPresent, detailedOoi = detailedOoi, adMobViews = adMobViews)
        }
    }
}

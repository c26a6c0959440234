/*
 * Builds a fragment whose whole view is one ad banner. newInstance stores the banner type and
 * position in the arguments bundle, and onCreateView reads them back. It then wraps an AdMobView
 * in a full-width frame and hands it to AdMobHelper.showBannerOnConsent, which decides from the
 * user's state whether the banner shows.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zendelix.showcase.framework.AdMobHelper.BannerType
import com.zendelix.showcase.framework.AdMobHelper.showBannerOnConsent
import com.zendelix.showcase.framework.views.AdMobView
import app.util.DimensionUtils

class AdMobBannerFragment : BaseFragment() {

    companion object {

        @JvmStatic
        fun newInstance(bannerType: BannerType, position: Int): AdMobBannerFragment {
            val bundle = Bundle().apply {
                putSerializable(PROPERTY_AD_TYPE, bannerType)
                putInt(PROPERTY_BANNER_POSITION, position)
            }
            return AdMobBannerFragment().apply { arguments = bundle }
        }

        private const val PROPERTY_AD_TYPE = "arg_banner_type"
        private const val PROPERTY_BANNER_POSITION = "arg_banner_position"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing or non-BannerType argument falls back to EXTERNAL, and a missing position
        // falls back to 0, so the fragment still renders a banner.
        val type = (arguments?.getSerializable(PROPERTY_AD_TYPE) as? BannerType) ?: BannerType.EXTERNAL
        val position = (arguments?.getInt(PROPERTY_BANNER_POSITION, 0) ?: 0)

        // Without an attached context no view is built and the fragment has no UI.
        val context = context ?: return null

        val rootLayout = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            val adMobView = AdMobView(context, type, position)
            addView(
                adMobView, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                ).apply {
                    // The banner gets 30dp of space above and below, converted to pixels for this
                    // screen's density.
                    val marginVertical = DimensionUtils.dpToPx(context, 30f)
                    setMargins(0, marginVertical, 0, marginVertical)
                })
            showBannerOnConsent(this@AdMobBannerFragment, adMobView)
        }
        return rootLayout
    }
}

/*
 * Presents a FrameLayout that takes part in layouts without ever appearing: every constructor
 * routes to init, which hides the view, and onMeasure reports a zero size. The banner type,
 * position, active flag, attributes and OoiDetailed passed in are not stored, isAdLoaded always
 * answers false, and onShownCallback is held but never invoked here.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.AdMobHelper.BannerType

class AdMobView : FrameLayout {

    constructor(context: Context) : super(context) {
        init(context, null, BannerType.EXTERNAL, 0, true)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, BannerType.EXTERNAL, 0, true)
    }

    constructor(context: Context, ooi: OoiDetailed?) : super(context) {
        init(context, null, BannerType.EXTERNAL, 0, true)
    }

    constructor(context: Context, bannerType: BannerType, position: Int) : super(context) {
        init(context, null, bannerType, 0, true)
    }

    constructor(context: Context, bannerType: BannerType, active: Boolean) : super(context) {
        init(context, null, bannerType, 0, active)
    }

    var onShownCallback: (() -> Unit)? = null

    /**
     * Ignores all of its arguments; GONE makes parents skip the view in layout, so callers can
     * keep it in a hierarchy without it taking space.
     */
    fun init(context: Context?, attrs: AttributeSet?, bannerType: BannerType?, position: Int, active: Boolean) {
        // no ad is shown, the view always stays gone
        visibility = View.GONE
    }

    fun setOoi(ooi: OoiDetailed?) {
        // empty
    }

    fun setPosition(position: Int) {
        // empty
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(0, 0)
    }

    fun isAdLoaded(): Boolean {
        return false
    }

    fun reset() {
        // empty
    }

}

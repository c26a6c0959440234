/*
 * Shows a Pro or Pro Plus upgrade banner on the user's page, based on the user's membership, and
 * opens the Pro landing screen on tap. The banner is inflated in init and starts hidden.
 * onUserLoaded either hides it or fills in one of the two variants. Both display impressions and
 * clicks go to analytics under a type chosen from the listener's exact class. For that reason,
 * onItemOpened must run before onUserLoaded for a display impression to be recorded.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.format2.FormatterFactory
import app.mapselection.MapLayerSelectionFragment
import app.navigation.NavigationAction
import app.navigation.NavigationListener
import app.navigation.ResultsCallback
import app.purchase.PurchaseManager
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.modules.MyPageFragment
import de.geomobile.tourinfo.R
import app.extensions.hasHigherLevel

class ProMembershipUpgradeView
constructor(context: Context,
        attrs: AttributeSet?) : ConstraintLayout(context,
        attrs),
    ResultsCallback {

    private var listener: NavigationListener? = null

    private var proImage: ImageView? = null
    private var advantageText: TextView? = null
    private var upgradeButton: TextView? = null

    init {
        initView(context)
    }

    override fun onForYouLoaded(oa: OAX,
            glideRequests: GlideRequests,
            formatter: FormatterFactory,
            forYouAnswer: ForYouAnswer?) {
        // Not used
    }

    override fun onUserLoaded(oa: OAX,
            glideRequests: GlideRequests,
            formatter: FormatterFactory,
            user: User?,
            syncStatus: SyncStatus) {
        // The banner stays hidden whenever pro upgrades are disabled or the dms__enabled flag is
        // on, whatever the user's membership.
        if (!PurchaseManager.isProUpgradeEnabled(context) || resources.getBoolean(R.bool.dms__enabled)) {
            visibility = View.GONE
            return
        }

        setOnClickListener { onUpgradeClicked(it) }
        when {
            // Order matters: a membership above Pro hides the banner even if isProUser is true, a
            // Pro user is offered Pro Plus, and everyone else, including a null user or
            // membership, sees the Pro teaser.
            user?.membership?.hasHigherLevel == true -> visibility = View.GONE
            user?.membership?.isProUser == true -> {
                proImage?.setImageDrawable(context.getDrawable(R.drawable.ic_proplus200))
                advantageText?.setText(R.string.pro_plus_advantage_message)
                visibility = View.VISIBLE
                upgradeButton?.setText(R.string.button_label_moreinfo)
                // javaClass is compared for equality, so only these two exact listener classes
                // record an impression; subclasses and other listeners record none.
                when (listener?.javaClass) {
                    MapLayerSelectionFragment::class.java ->
                        AnalyticsFacade.trackImpressionType(
                            AnalyticsFacade.ImpressionType.MAP_LAYER_BANNER
                        )

                    MyPageFragment::class.java ->
                        AnalyticsFacade.trackImpressionType(
                            AnalyticsFacade.ImpressionType.MY_PAGE
                        )
                }
            }
            else -> {
                proImage?.setImageDrawable(context.getDrawable(R.drawable.ic_pro200))
                advantageText?.setText(R.string.teaser_pro_title)
                visibility = View.VISIBLE
                upgradeButton?.setText(R.string.button_label_moreinfo)
                when (listener?.javaClass) {
                    MapLayerSelectionFragment::class.java ->
                        AnalyticsFacade.trackImpressionType(
                            AnalyticsFacade.ImpressionType.MAP_LAYER_BANNER
                        )

                    MyPageFragment::class.java ->
                        AnalyticsFacade.trackImpressionType(
                            AnalyticsFacade.ImpressionType.MY_PAGE
                        )
                }
            }
        }
    }

    // The stored listener both receives navigation and determines which analytics impression type
    // applies.
    override fun onItemOpened(listener: NavigationListener?) {
        this.listener = listener
    }

    private fun initView(context: Context) {
        inflate(context, R.layout.view_my_page_pro_membership_upgrade, this)
        proImage = findViewById(R.id.pro_image)
        // SRC_ATOP keeps the drawable's shape and paints it solid white.
        proImage?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        advantageText = findViewById(R.id.advantage_view)
        upgradeButton = findViewById(R.id.button_upgrade)

        setBackgroundResource(R.drawable.pro_visual)
        visibility = View.GONE

        // isForceDarkAllowed exists only from API 29; turning it off stops the system's force-dark
        // mode from recolouring this banner and its background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    // Records a view event rather than an impression, using the same listener-class mapping, then
    // navigates; with a null listener neither happens.
    private fun onUpgradeClicked(view: View) {
        when (listener?.javaClass) {
            MapLayerSelectionFragment::class.java ->
                AnalyticsFacade.trackImpressionTypeView(
                    AnalyticsFacade.ImpressionType.MAP_LAYER_BANNER
                )

            MyPageFragment::class.java ->
                AnalyticsFacade.trackImpressionTypeView(
                    AnalyticsFacade.ImpressionType.MY_PAGE
                )
        }
        listener?.onNavigate(NavigationAction.OPEN_PRO_LANDING)
    }
}

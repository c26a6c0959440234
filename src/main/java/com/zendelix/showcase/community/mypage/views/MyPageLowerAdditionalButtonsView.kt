/*
 * Builds the community and account entries on the user's page when a user is present, and removes
 * them again when the user is gone. onUserLoaded adds the community header and three icon entries
 * straight away. It then requests the purchase count, and onPurchaseCountLoaded appends the
 * account section when that count arrives. itemCount is the shared state: it gates the build and
 * limits the removal. Click handlers forward a NavigationAction to the listener stored by
 * onItemOpened, and most of them record an analytics action first.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.format2.FormatterFactory
import app.navigation.NavigationAction
import app.navigation.NavigationListener
import app.navigation.ResultsCallback
import pages.PageSectionView
import app.purchase.PurchaseManager
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsFacade
import de.geomobile.tourinfo.R

/**
 * Community and account entries shown on the user's page.
 */
class MyPageLowerAdditionalButtonsView(
    context: Context,
    attrs: AttributeSet?
) : PageSectionView(
    context, attrs
), ResultsCallback {

    /**
     * Running count used as the built marker: zero means the sections are not built, and the
     * removal loop uses it to bound how many trailing children it drops.
     */
    private var itemCount = 0

    /**
     * Until onItemOpened sets this, clicks may still record analytics but navigate nowhere,
     * because of the safe calls.
     */
    private var listener: NavigationListener? = null

    init {
        initView()
    }

    private fun initView() {
        visibility = View.VISIBLE
        itemCount = 0
    }

    private fun openSocialGroups(view: View) {
        AnalyticsFacade.trackAction("groups")

        listener?.onNavigate(NavigationAction.OPEN_SOCIAL_GROUPS)
    }

    private fun openTeamActivities(view: View) {
        AnalyticsFacade.trackAction("joint_trips")

        listener?.onNavigate(NavigationAction.OPEN_TEAM_ACTIVITIES)
    }

    /**
     * A null count counts as zero, so the purchases entry appears only for a positive count. With
     * pro upgrade enabled and a count of 3, this adds a header, payments, purchases, options and
     * pro benefits, taking itemCount from 4 to 9.
     */
    private fun onPurchaseCountLoaded(purchaseCount: Int?) {
        val isProUpgradeEnabled = PurchaseManager.isProUpgradeEnabled(context)
        val hasPurchases = (purchaseCount ?: 0) > 0
        addHeader(R.string.community_myAccount, larger = true, isFirst = true)
        itemCount++

        if (isProUpgradeEnabled) {
            val myPayment = addTextItem(R.string.community_myPayments)
            myPayment.setOnClickListener { openMembershipPage(it) }
            itemCount++
        }

        if (hasPurchases) {
            val purchases = addTextItem(R.string.community_purchases)
            purchases.setOnClickListener { openPurchases(it) }
            itemCount++
        }

        val options = addTextItem(R.string.options)
        options.setOnClickListener { openAccountOptions(it) }
        itemCount++

        if (isProUpgradeEnabled) {
            val proBenefits = addTextItem(R.string.pro_benefits)
            proBenefits.setOnClickListener { openProBenefits(it) }
        }
        itemCount++
    }

    private fun openMembershipPage(view: View) {
        AnalyticsFacade.trackAction("payments")

        listener?.onNavigate(NavigationAction.OPEN_MEMBERSHIP_PAGE)
    }

    private fun openPurchases(view: View) {
        AnalyticsFacade.trackAction("purchases")

        listener?.onNavigate(NavigationAction.OPEN_PURCHASES)
    }

    private fun openComments(view: View) {
        AnalyticsFacade.trackAction("contributions")

        listener?.onNavigate(NavigationAction.OPEN_COMMENTS)
    }

    /**
     * This section depends only on the user, so recommendations are ignored.
     */
    override fun onForYouLoaded(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        forYouAnswer: ForYouAnswer?
    ) {
        // no-op
    }

    override fun onUserLoaded(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        if (user != null) {
            // itemCount reaches 4 before the purchase request returns, so a repeated call for a
            // logged-in user skips the build even while the count is pending.
            if (itemCount == 0) {
                addHeader(R.string.community, larger = true, isFirst = true)
                itemCount++

                val contributions = addIconItem(R.string.contributions, R.drawable.ic_comment_24dp)
                contributions.setOnClickListener { openComments(it) }
                itemCount++

                val socialGroups = addIconItem(R.string.groups, R.drawable.ic_social_groups_24dp)
                socialGroups.setOnClickListener { openSocialGroups(it) }
                itemCount++

                val teamActivities =
                    addIconItem(R.string.community_teamActivities, R.drawable.ic_teamactivity)
                teamActivities.setOnClickListener { openTeamActivities(it) }
                itemCount++

                RepositoryManager.instance(context.applicationContext)
                    .purchases
                    .getCountRequest()
                    .async { count: Int? ->
                        onPurchaseCountLoaded(count)
                    }
            }
        } else {
            // Removes children from the end until either itemCount or childCount runs out, then
            // resets itemCount so the next user rebuilds both sections.
            while (itemCount > 0 && childCount > 0) {
                val pos = childCount - 1
                this.removeViewAt(pos)
                itemCount--
            }
            itemCount = 0
        }
    }

    private fun openAccountOptions(view: View) {
        listener?.onNavigate(NavigationAction.OPEN_ACCOUNT_OPTIONS_PAGE)
    }

    private fun openProBenefits(view: View) {
        listener?.onNavigate(NavigationAction.OPEN_PRO_BENEFITS)
    }

    override fun onItemOpened(listener: NavigationListener?) {
        this.listener = listener
    }
}

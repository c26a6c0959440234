package app.purchase

import com.zendelix.showcase.framework.BaseFragment

/**
 * Launches a purchase from a fragment using the given billing service.
 */
interface PurchaseLauncher {
    /**
     * The billing service is passed in per call rather than held by the launcher.
     */
    fun launchPurchase(fragment: BaseFragment, billingService: BillingService)
}

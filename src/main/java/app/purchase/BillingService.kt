/*
 * Declares the contract screens use to query store offers and run purchases. loadSkuData returns
 * observable SkuData for a product, purchase and purchaseUpgrade start a flow from an Activity,
 * and purchaseState and activePlan report progress and the current plan as LiveData.
 */
package app.purchase

import android.app.Activity
import androidx.lifecycle.LiveData

/**
 * Starts purchase flows and provides purchase and product information.
 */
interface BillingService {

    enum class Availability {
        AVAILABLE,
        CURRENTLY_NOT_AVAILABLE,
        NOT_SUPPORTED,
        USER_NOT_LOGGED_IN
    }
    
    /**
     * Price and period fields are nullable strings, so a missing part of an offer is null.
     * reducedCycleCount is a plain Int with no null case.
     */
    data class SkuData(
            val availability: Availability,
            val offerId: String?,
            val finalPrice: String?,
            val finalPeriod: String?,
            val reducedPrice: String?,
            val reducedPeriod: String?,
            val reducedCycleCount: Int,
            val freeTrialPeriod: String?
    )

    enum class ProductType {
        SUBSCRIPTION,
        IN_APP
    }

    enum class PurchaseState {
        PREPARING_PURCHASE,
        FINISHING_PURCHASE,
        IDLE
    }

    val purchaseState: LiveData<PurchaseState>

    val activePlan: LiveData<SubscriptionPlan?>

    fun loadSkuData(
        product: String,
        productType: BillingService.ProductType,
        similarProducts: List<String>?
    ): LiveData<SkuData?>

    fun purchase(activity: Activity, product: String, productType: BillingService.ProductType, offerId: String, sourceId: String?)

    /**
     * oldProduct and newProduct both take the same productType and offerId.
     */
    fun purchaseUpgrade(activity: Activity, oldProduct: String, newProduct: String, productType: BillingService.ProductType, offerId: String, sourceId: String?)

    fun disconnect()
}

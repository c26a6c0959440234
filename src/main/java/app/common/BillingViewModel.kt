package app.common

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.SingleLiveEvent
import app.purchase.BillingService
import app.purchase.SubscriptionPlan

/** Billing without a store (no Play Store here): products answer not supported, nothing is ever bought, so the plan stays unpaid. */
class BillingViewModel(application: Application) : AndroidViewModel(application), BillingService {

    override val purchaseState: LiveData<BillingService.PurchaseState> =
        MutableLiveData(BillingService.PurchaseState.IDLE)
    /** Stays without a plan: only a test's own call may post one. */
    override val activePlan: LiveData<SubscriptionPlan?> = SingleLiveEvent()

    override fun disconnect() {
    }

    override fun loadSkuData(skuId: String,
                             skuType: BillingService.ProductType,
                             supportedSubscriptionIds: List<String>?): LiveData<BillingService.SkuData?> {
        return MutableLiveData(BillingService.SkuData(BillingService.Availability.NOT_SUPPORTED, null, null, null, null, null, 0, null))
    }

    /** No store to start a purchase flow with: nothing is bought. */
    override fun purchase(activity: Activity, skuId: String,
                          skuType: BillingService.ProductType, productId: String, trackingSegmentName: String?) {
    }

    override fun purchaseUpgrade(activity: Activity, skpuId: String, oldSkuId: String, skuType: BillingService.ProductType, productId: String, trackingSegmentName: String?) {
    }
}

package app.common

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.SingleLiveEvent
import app.purchase.BillingService
import app.purchase.SubscriptionPlan

/** Billing stub: purchases do nothing and every LiveData returned is a fresh, empty instance. */
class BillingViewModel(application: Application) : AndroidViewModel(application), BillingService {

    /**
     * Each read returns a new instance, so a value posted to one read's LiveData is never seen
     * through another read.
     */
    override val purchaseState: LiveData<BillingService.PurchaseState>
        get() = MutableLiveData<BillingService.PurchaseState>()
    /**
     * Each read gives a fresh event that nothing here ever posts to.
     */
    override val activePlan: LiveData<SubscriptionPlan?>
        get() = SingleLiveEvent()

    override fun disconnect() {
    }

    override fun loadSkuData(skuId: String,
                             skuType: BillingService.ProductType,
                             supportedSubscriptionIds: List<String>?): LiveData<BillingService.SkuData?> {
        return MutableLiveData<BillingService.SkuData?>()
    }

    /**
     * Starts no purchase flow and never reports a result back to the caller.
     */
    override fun purchase(activity: Activity, skuId: String,
                          skuType: BillingService.ProductType, productId: String, trackingSegmentName: String?) {
    }

    override fun purchaseUpgrade(activity: Activity, skpuId: String, oldSkuId: String, skuType: BillingService.ProductType, productId: String, trackingSegmentName: String?) {
    }
}

package app.purchase

import android.content.Context
import com.zendelix.sdk.objects.ooi.PriceInfo
import java.util.Locale

enum class ProductSku (private val rawValue: String) {
    TOUR_1("tour.1"),
    BOOK_1("book.1"),
    SUBSCRIPTION_PRO("pro"),
    SUBSCRIPTION_PRO_PLUS("proplus");

    /**
     * Only the two subscription entries map to a plan; the others give null.
     */
    fun toSubscriptionPlan(): SubscriptionPlan? {
        return when (this) {
            SUBSCRIPTION_PRO -> SubscriptionPlan.PRO
            SUBSCRIPTION_PRO_PLUS -> SubscriptionPlan.PRO_PLUS
            else -> null
        }
    }

    fun getStoreId(context: Context): String {
        // Locale.ENGLISH keeps the lowercasing independent of the device locale: package
        // "Com.Example" with "pro" gives "com.example.pro".
        return context.packageName.lowercase(Locale.ENGLISH) + "." + rawValue
    }

    fun isSubscription(context: Context): Boolean {
        // Only PRO and PRO_PLUS count as subscriptions, because their store ids make up the key
        // set.
        return getSubscriptionKeys(context).contains(getStoreId(context))
    }

    fun getProductType(context: Context): BillingService.ProductType {
        return if (isSubscription(context)) {
            BillingService.ProductType.SUBSCRIPTION
        }
        else {
            BillingService.ProductType.IN_APP
        }
    }

    companion object {
        /**
         * @brief Finds the ProductSku matching a PriceInfo.
         *
         * Compares the PriceInfo.name which has to match one of the variants.
         *
         * @param priceInfo The PriceInfo in question.
         *
         * @return The found ProductSku or null if not found.
         */
        @JvmStatic
        fun findByPriceInfo(priceInfo: PriceInfo?): ProductSku? {
            // A null priceInfo or name gives null, since no rawValue is null.
            return findByRawValue(priceInfo?.name)
        }

        @JvmStatic
        fun getSubscriptionKeys(context: Context): Set<String> {
            return setOf(SUBSCRIPTION_PRO.getStoreId(context), SUBSCRIPTION_PRO_PLUS.getStoreId(context))
        }

        /**
         * @brief Find a product by its raw value.
         *
         * @param rawValue The raw product value
         *
         * @return The found product or null if not found.
         */
        @JvmStatic
        fun findByRawValue(rawValue: String?): ProductSku? {
            for (productSku in values()) {
                // The comparison is exact and case-sensitive.
                if (productSku.rawValue == rawValue) {
                    return productSku
                }
            }
            return null
        }
    }
}

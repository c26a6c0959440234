/*
 * Declares purchase validation. validatePurchase sends the product and transaction ids, the token,
 * an optional offer id, the store name and a subscription flag, and answers with a community
 * result holding a boolean.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.community.CommunityResult

/** Validates store purchases with the server for the logged-in user. */
public interface InAppPurchasesModule : BaseModule {
    public fun validatePurchase(productId: String, transactionId: String, token: String, offerId: String?, store: String, isSubscription: Boolean): BaseRequest<CommunityResult<Boolean>>
    /**
     * The three test variants take the same arguments except store, and are named after the
     * answers true, false and null.
     */
    public fun testValidatePurchaseTrue(productId: String, transactionId: String, token: String, offerId: String?, isSubscription: Boolean): BaseRequest<CommunityResult<Boolean>>
    public fun testValidatePurchaseFalse(productId: String, transactionId: String, token: String, offerId: String?, isSubscription: Boolean): BaseRequest<CommunityResult<Boolean>>
    public fun testValidatePurchaseNull(productId: String, transactionId: String, token: String, offerId: String?, isSubscription: Boolean): BaseRequest<CommunityResult<Boolean>>
}

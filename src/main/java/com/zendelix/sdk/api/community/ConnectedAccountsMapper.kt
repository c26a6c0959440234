/*
 * Unwraps a community result into its list of connected accounts by returning its data field
 * unchanged.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.ConnectedAccount

internal object ConnectedAccountsMapper : (CommunityResult<List<ConnectedAccount>>) -> List<ConnectedAccount> {
    override fun invoke(result: CommunityResult<List<ConnectedAccount>>) = result.data
}

package com.zendelix.sdk.api.community

import com.zendelix.sdk.objects.community.CommunityResult

internal object SendTourResultMapper : (CommunityResult<List<Boolean>>) -> Boolean {
    /**
     * Only an explicit true counts as success; null data or an empty list gives false.
     */
    override fun invoke(result: CommunityResult<List<Boolean>>) = result.data?.firstOrNull() == true
}

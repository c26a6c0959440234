package com.zendelix.sdk.api.community

import com.zendelix.sdk.objects.community.CommunityResult
import vg.w_2

internal object SendTourResultMapper : (CommunityResult<List<Boolean>>) -> Boolean {
    /**
     * Only an explicit true counts as success; null data or a null result from w_2.b0 gives false.
     */
    override fun invoke(result: CommunityResult<List<Boolean>>) = result.data?.let { w_2.b0(it) == true } ?: false
}

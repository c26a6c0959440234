/*
 * Given a session, builds one combined request that loads offline maps for the stored ids. The ids
 * are split into blocks, and each block gets its own HTTP request carrying the session token. The
 * block requests are merged into a single BaseRequest whose results pass through
 * OfflineMapsResultMapper.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.utils.CollectionUtils
import okhttp3.Request

internal class OfflineMapsRequestProvider(
    val ids: List<String>,
    val api: CommunitySynchronizationApi,
) : (Session) -> BaseRequest<List<OfflineMap>> {
    override fun invoke(session: Session): BaseRequest<List<OfflineMap>> {
        // The block size is the id limit that Constants gives for the snippet display option.
        val blocks = CollectionUtils.splitBy(ids, Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))
        val requests = mutableListOf<Request>()
        blocks.forEach {
            requests += api.createLoadOfflineMapsRequest(
                it,
                session.token
            )
        }

        return api.createBaseRequest(
            requests,
            OfflineMapsResultMapper(),
            api.defaultCachingOptions,
        )
    }
}

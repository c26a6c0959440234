/*
 * Given a session, builds one request that loads timestamps for the stored ids. The ids are split
 * by splitBy with block size 100, and each block gets its own request carrying the session token.
 * The combined result from TimestampsRequestMapper is then turned into an IdListAnswer by
 * IdListAnswerMapper.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.utils.CollectionUtils
import okhttp3.Request

internal class TimestampsRequestProvider(
    val ids: List<String>,
    val api: CommunitySynchronizationApi,
) : (Session) -> BaseRequest<IdListAnswer> {
    override fun invoke(session: Session): BaseRequest<IdListAnswer> {
        val blocks = CollectionUtils.splitBy(ids, 100)
        val requests = mutableListOf<Request>()
        blocks.forEach { block ->
            requests += api.createLoadTimestampsRequest(block, session.token)
        }

        return api.createBaseRequest(
            requests,
            TimestampsRequestMapper(),
            api.defaultCachingOptions,
        ).transform(IdListAnswerMapper)
    }
}

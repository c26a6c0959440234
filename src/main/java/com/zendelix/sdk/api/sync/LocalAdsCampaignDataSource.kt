/*
 * Resolves an ads campaign lookup whose content id is local by mapping it to its backend id
 * through RepositoryManager and handing the rewritten query to the next data source. The oa field
 * supplies the context and must be set before findIds is called. Without a context, a local
 * content id or a next source, the result is a request holding null.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.AdsCampaignModule
import com.zendelix.sdk.utils.CollectionUtils

class LocalAdsCampaignDataSource : AdsCampaignModule.DataSource {

    var oa: OAX? = null

    override fun findIds(
        sourceNextNotUsed: AdsCampaignModule.DataSource?,
        query: AdsCampaignQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        val context = oa?.context

        if (context != null && query.contentId != null
            && SyncUtils.isLocalId(query.contentId) && sourceNextNotUsed != null
        ) {
            // Map the local id to its backend id
            val localIds = RepositoryManager.instance(context)
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.contentId))

            // Any outcome other than exactly one mapped id falls through to the null result. The
            // next source receives null as its own next source.
            if (localIds?.size == 1) {
                return sourceNextNotUsed.findIds(
                    null, query.newBuilder()
                        .contentId(localIds[0])
                        .build(),
                    cachingOptions
                )
            }
        }

        return ResultRequest<IdListResponse>(null)
    }
}

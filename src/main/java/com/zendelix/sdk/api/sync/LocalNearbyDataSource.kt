/*
 * Resolves a nearby lookup for a local id by mapping it to its backend id through
 * RepositoryManager and delegating the rewritten query to the next data source, passing null as
 * that source's own next. It returns a request holding null when oa or its context is missing, the
 * id is not local, no next source is given, or the mapping does not yield exactly one id.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.utils.CollectionUtils

class LocalNearbyDataSource : NearbyModule.DataSource {

    var oa: OAX? = null

    override fun findIds(
        sourceNextNotUsed: NearbyModule.DataSource?,
        query: NearbyQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        val context = oa?.context

        if (context != null && SyncUtils.isLocalId(query.id) && sourceNextNotUsed != null) {
            // Map the local id to its backend id
            val localIds = RepositoryManager.instance(context)
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.id))

            if (localIds?.size == 1) {
                return sourceNextNotUsed.findIds(null, query.newBuilder().id(localIds[0]).build(), cachingOptions)
            }
        }

        return ResultRequest<IdListResponse>(null)
    }
}

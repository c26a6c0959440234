/*
 * Loads from remote the snippets missing from a cache result, then merges both. Ids not found in
 * the cache are split into blocks by the remote data source, and each block becomes one OOI
 * request with its ids joined by commas. All requests go out as one base request, and
 * ContentsMergeResults appends the remote snippets to the cached ones and sorts them by their
 * position in ids.
 */
package com.zendelix.sdk.api.contents

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import okhttp3.Request

/**
 * Calculates the remaining not cached ids and batch loads the missing ids from remote.
 */
internal class ContentsRemoteLoad(
    private val ids: List<String>,
    private val source: ContentsApi.RemoteDataSource,
    private val displayOption: DisplayOption,
    private val api: ContentsApi,
    private val classType: Class<*>,
    private val cachingOptions: CachingOptions,
    private val type: OoiType,
) : (List<OoiSnippet>?) -> BaseRequest<List<OoiSnippet>> {

    override fun invoke(
        cacheResult: List<OoiSnippet>?,
    ): BaseRequest<List<OoiSnippet>> {
        // A null cache result gives an empty set, so every id is requested.
        val ooiSnippetsFoundInCache: Set<String> = cacheResult?.let { CollectionUtils.asIdSet(it) }
            .orEmpty()

        val idsWhichAreMissingInCache = CollectionUtils.subtraction(
            ids,
            ooiSnippetsFoundInCache,
            true
        ).toList()

        val prepareIdBlocks = source.prepareIdListBlocks(idsWhichAreMissingInCache, displayOption)

        val remoteSourceRequests = ArrayList<Request>(10)

        // For example, blocks [1, 2] and [3] become two requests, one for "1,2" and one for "3".
        for (block in prepareIdBlocks) {
            val individualRequest = source.createOoisRequest(
                block.joinToString(","),
                displayOption,
                type
            )

            remoteSourceRequests.add(individualRequest)
        }

        // The response type is built from classType, cast to the snippet class.
        return api.createBaseRequest(remoteSourceRequests, ContentsApi.ResponseContentAnswerTypeReference(classType as Class<OoiSnippet>), cachingOptions).transform(
            // Merge cacheResult and ooiSnippetsLoadedFromRemote
            ContentsMergeResults(cacheResult, ids)
        )
    }
}

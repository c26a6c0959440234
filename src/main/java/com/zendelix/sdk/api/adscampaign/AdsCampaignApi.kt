/*
 * Fetches ad campaign placement ids from the adscampaign/placement endpoint and turns them into
 * pageable lists of snippets or detailed objects. Every id lookup goes through findAdIds. It first
 * offers the query to a data source set in the configuration and falls back to RemoteDataSource
 * when none is set or it yields nothing. The pageable methods pair each id block lookup with a
 * content load of those ids, passing the same caching options along.
 */
package com.zendelix.sdk.api.adscampaign

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.AdsCampaignModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

/**
 * Retrieves ads campaign placement responses.
 */
public class AdsCampaignApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), AdsCampaignModule {

    public inner class RemoteDataSource : AdsCampaignModule.DataSource {

        override fun findIds(
            source: AdsCampaignModule.DataSource?,
            query: AdsCampaignQuery,
            options: CachingOptions?
        ): BaseRequest<IdListResponse> {
            // A non-blank contentId has to be numeric, otherwise an empty result is returned
            if (!query.contentId.isNullOrBlank() && query.contentId?.matches("[0-9]+".toRegex()) != true) {
                // Example: a contentId of "12a" stops here without a server call, while "123",
                // null or a blank value go on to the request.
                return ResultRequest(null)
            }

            val answerRequest = RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createAvalancheRegionsRequest(query),
                    object : TypeReference<IdListAnswer>() {},
                    options
                )
            )

            return answerRequest.transform { it }
        }
    }

    /**
     * Shared by every findAdIds call, both as the fallback and as the delegate handed to the
     * configured source.
     */
    private val remoteDataSource = RemoteDataSource()

    override fun findAdIds(query: AdsCampaignQuery): BaseRequest<IdListResponse> {
        return findAdIds(query, null)
    }

    public override fun findAdIds(
        query: AdsCampaignQuery,
        options: CachingOptions?
    ): BaseRequest<IdListResponse> {
        val adsCampaignDataSource = configuration.adsCampaignDataSource
        if (adsCampaignDataSource != null) {
            // The configured source gets remoteDataSource so it can delegate to it. A non-null
            // response is wrapped as a result request, and a null one leads to a remote lookup
            // inside the chain.
            adsCampaignDataSource.findIds(remoteDataSource, query, options)
                ?.let { baseRequest ->
                    baseRequest.chainOptional { idListResponse ->
                        idListResponse?.let { RequestFactory.createResultRequest(it) }
                            ?: remoteDataSource.findIds(null, query, options)
                    }
                        ?.let { return it }
                }
        }

        // Reached when no source is configured, or when it or the chain returns null.
        return remoteDataSource.findIds(null, query, options)
    }

    override fun findAdSnippets(query: AdsCampaignQuery): PageableRequest<OoiSnippet> {
        return findAdSnippets(query, null)
    }

    override fun findAdSnippets(
        query: AdsCampaignQuery,
        options: CachingOptions?
    ): PageableRequest<OoiSnippet> {
        // For each block the pager asks for, the second lambda fetches ids with a copy of the
        // query carrying that count and startIndex. The first lambda then loads snippets for those
        // ids.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { oa.contents().loadOoiSnippets(it, options) },
            { count, startIndex -> findAdIds(query.newBlockQuery(count, startIndex), options) })
    }

    override fun findAds(query: AdsCampaignQuery): PageableRequest<OoiDetailed> {
        return findAds(query, null)
    }

    override fun findAds(
        query: AdsCampaignQuery,
        options: CachingOptions?
    ): PageableRequest<OoiDetailed> {
        // Pages the same way as findAdSnippets, but loads full objects for each id block.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { oa.contents().loadOois(it, options) },
            { count, startIndex -> findAdIds(query.newBlockQuery(count, startIndex), options) })
    }

    private fun createAvalancheRegionsRequest(query: AdsCampaignQuery): Request {
        val uriBuilder: UriBuilder = getBaseUriBuilder()
            .appendPath("adscampaign")
            .appendPath("placement")
            .let { query.appendAsParams(it) }

        return createHttpGet(uriBuilder)
    }

    override val defaultCachingOptions: CachingOptions
        get() {
            // Sets maxStale to 30 * 60 = 1800, combined with the UPDATE policy.
            return CachingOptions.builder()
                .maxStale(30 * 60)
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        }
}

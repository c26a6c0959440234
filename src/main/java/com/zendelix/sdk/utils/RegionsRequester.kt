package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.search.GeoRegion

/** The regions of the visible map area while the map moves. */
public class RegionsRequester(private val search: SearchModule) : ContinuousRequester<RegionsQuery, List<GeoRegion>>() {

    override fun accepts(query: RegionsQuery): Boolean = query.boundingBox != null

    override fun request(query: RegionsQuery): BaseRequest<List<GeoRegion>> = search.regions(query)
}

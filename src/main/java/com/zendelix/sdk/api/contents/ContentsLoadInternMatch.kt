package com.zendelix.sdk.api.contents

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Resorts and optimized the given ids list with the result from data source:
 * It takes the loaded ones from data source request and replaces the missing ones with the ones from request.
 */
internal class ContentsLoadInternMatch(
    private val ids: List<String>,
    private val dataSourceResult: List<OoiSnippet>,
) : (List<OoiSnippet>) -> List<OoiSnippet> {

    override fun invoke(
        remoteResult: List<OoiSnippet>,
    ): List<OoiSnippet> {
        // The output follows the order of ids, and the data source copy wins over the remote one.
        // Ids found in neither are dropped, and a duplicated id yields duplicate entries.
        return ids.mapNotNull { id ->
            dataSourceResult.firstOrNull { it.id == id }
                ?: remoteResult.firstOrNull { it.id == id }
        }
    }
}

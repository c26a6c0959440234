package com.zendelix.sdk.api.contents

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Convenient function that merges the optional cacheResult to the result of remoteResult.
 */
internal class ContentsMergeResults(
    private val cacheResult: List<OoiSnippet>?,
    private val ids: List<String>,
) : (List<OoiSnippet>) -> List<OoiSnippet> {

    override fun invoke(
        remoteResult: List<OoiSnippet>,
    ): List<OoiSnippet> {
        // Cached snippets come before remote ones. sortedWith is stable, so entries with equal
        // index keep that cache-then-remote order.
        return (cacheResult?.let { it + remoteResult } ?: remoteResult).let {
            // Sort by order from ids
            it.sortedWith(ContentsIdComparator(ids))
        }
    }
}

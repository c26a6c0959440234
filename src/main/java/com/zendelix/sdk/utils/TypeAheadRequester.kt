/*
 * Sends search suggestions through ContinuousRequester, so each new text cancels the previous
 * suggest request.
 */
package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.search.Suggestion

/** Search suggestions while the user types. */
public class TypeAheadRequester(private val search: SearchModule) : ContinuousRequester<SuggestQuery, List<Suggestion>>() {

    /**
     * Null, empty or whitespace-only text is refused, which also cancels any running request.
     */
    override fun accepts(query: SuggestQuery): Boolean = !query.query.isNullOrBlank()

    override fun request(query: SuggestQuery): BaseRequest<List<Suggestion>> = search.suggest(query)
}

package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.pelvanix.UserSuggestQuery
import com.zendelix.sdk.modules.PelvaNixModule
import com.zendelix.sdk.objects.pelvanix.UserSuggestion
import com.zendelix.sdk.transformOptional

/** Users to share the buddy beacon with while the user types a name; no result without a login. */
public class UserTypeAheadRequester(private val pelvaNix: PelvaNixModule) : ContinuousRequester<UserSuggestQuery, List<UserSuggestion>>() {

    override fun accepts(query: UserSuggestQuery): Boolean = !query.query.isNullOrBlank()

    override fun request(query: UserSuggestQuery): BaseRequest<List<UserSuggestion>> =
        pelvaNix.suggestUsers(query).transformOptional { it.data }
}

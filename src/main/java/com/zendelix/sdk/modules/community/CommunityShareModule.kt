/*
 * Creates share links and opens shared objects. link returns a ShareableObject for an id, and load
 * fetches the OoiDetailed for an id plus a token. The load variants that also take an OoiType are
 * deprecated in favour of load(id, token).
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

interface CommunityShareModule : BaseModule {

    fun link(
        id: String
    ): BaseRequest<ShareableObject>

    fun link(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<ShareableObject>

    /**
     * The OoiType parameter is nullable, so callers may still pass null here.
     */
    @Deprecated("Use load(id, token).")
    fun load(
        id: String,
        type: OoiType?,
        token: String
    ): BaseRequest<OoiDetailed>

    @Deprecated("Use load(id, token).")
    fun load(
        id: String,
        type: OoiType?,
        token: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OoiDetailed>

    /**
     * The token is a required String, so a shared object cannot be loaded by id alone.
     */
    fun load(
        id: String,
        token: String
    ): BaseRequest<OoiDetailed>

    fun load(
        id: String,
        token: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OoiDetailed>
}

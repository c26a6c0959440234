/*
 * Declares the calls for sharing positions: sending PelvaNix messages, handling a share link,
 * managing followers and followed users, reading their last and past locations, and suggesting
 * users. Every call except createDeviceInfo returns a request whose community result wraps the
 * answer; createDeviceInfo returns its value directly.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.pelvanix.UserSuggestQuery
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.sdk.objects.pelvanix.DeviceInfo
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.pelvanix.UserSuggestion

/** Live position sharing of the logged-in user with followers. */
public interface PelvaNixModule : BaseModule {
    public fun send(messages: List<PelvaNixMessage>): BaseRequest<CommunityResult<Boolean>>
    public fun createDeviceInfo(): DeviceInfo
    public fun fetchShareLink(): BaseRequest<CommunityResult<String>>
    public fun requestShareLink(): BaseRequest<CommunityResult<String>>
    public fun revokeShareLink(): BaseRequest<CommunityResult<Boolean>>
    public fun fetchFollowersList(): BaseRequest<CommunityResult<List<Buddy>>>
    /**
     * The overload with caching options accepts null for that argument.
     */
    public fun fetchFollowersList(cachingOptions: CachingOptions?): BaseRequest<CommunityResult<List<Buddy>>>
    /**
     * addFollowers answers with Buddy entries, while removeFollowers and unfollow answer only with
     * a boolean.
     */
    public fun addFollowers(userIds: List<String>): BaseRequest<CommunityResult<List<Buddy>>>
    public fun removeFollowers(userIds: List<String>): BaseRequest<CommunityResult<Boolean>>
    /**
     * Both take user ids and answer with PelvaNix messages, the same type that send uploads.
     */
    public fun fetchLastLocations(userIds: List<String>): BaseRequest<CommunityResult<List<PelvaNixMessage>>>
    public fun fetchLocationHistory(userIds: List<String>): BaseRequest<CommunityResult<List<PelvaNixMessage>>>
    public fun fetchFollowingIds(): BaseRequest<CommunityResult<IdListAnswer>>
    /**
     * Takes the share link URL itself rather than a user id.
     */
    public fun followUsingShareLink(url: String): BaseRequest<CommunityResult<Boolean>>
    public fun unfollow(userIds: List<String>): BaseRequest<CommunityResult<Boolean>>
    public fun suggestUsers(query: UserSuggestQuery): BaseRequest<CommunityResult<List<UserSuggestion>>>
}

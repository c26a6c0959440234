/*
 * Each endpoint method supplies a lambda that turns a Session into an OkHttp request. call and
 * callList pass that lambda to createSessionBasedRequest, so the request is built once a session
 * exists, with headers from its token. Every answer is read as a JSON array. call reduces it to a
 * single result, so a boolean or string arrives as a one-element array, while callList keeps the
 * whole list. Caching defaults to DONT_CACHE. createDeviceInfo is the one method that sends
 * nothing and reads only local device and app data.
 */
package com.zendelix.sdk.api.pelvanix

import android.os.Build
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.PelvaNixModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.sdk.objects.pelvanix.DeviceInfo
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.pelvanix.UserSuggestion
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

/**
 * The `pelvanix/...` endpoints of the project path, each with the session token: messages,
 * shareLink, followers, following, users, last and history. Answers are JSON values or arrays.
 */
internal class PelvaNixApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), PelvaNixModule {

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    /**
     * Appends each segment after `pelvanix`, in order. For example, uri("followers") gives the
     * base path plus pelvanix/followers, and no segments gives pelvanix alone.
     */
    private fun uri(vararg path: String): UriBuilder =
        path.fold(getBaseUriBuilder().appendPath("pelvanix")) { builder, segment -> builder.appendPath(segment) }

    /**
     * Reads the answer as a List<T> and then wraps it with createSingleResultRequest to yield one
     * T. options defaults to null when omitted.
     */
    private fun <T> call(type: TypeReference<List<T>>, options: CachingOptions? = null, request: (Session) -> Request): BaseRequest<CommunityResult<T>> =
        RequestFactory.createSessionBasedRequest(getOAX()) { session ->
            RequestFactory.createSingleResultRequest(createBaseRequest(request(session), type, options))
        }

    /**
     * Same as call but keeps the whole deserialized list as the result.
     */
    private fun <T> callList(type: TypeReference<List<T>>, options: CachingOptions? = null, request: (Session) -> Request): BaseRequest<CommunityResult<List<T>>> =
        RequestFactory.createSessionBasedRequest(getOAX()) { session -> createBaseRequest(request(session), type, options) }

    /**
     * Every endpoint sends the headers built from the session's token.
     */
    private fun headers(session: Session) = RequestFactory.createHeaders(session.token)

    /**
     * Serializes the messages to a JSON array string with the shared mapper and posts it. A
     * boolean comes back as the single answer element.
     */
    override fun send(messages: List<PelvaNixMessage>): BaseRequest<CommunityResult<Boolean>> =
        call(BOOLEAN) { createHttpPost(uri("messages"), headers(it), ObjectMappers.getSharedMapper().writeValueAsString(messages)) }

    override fun createDeviceInfo(): DeviceInfo {
        val context = getOAX().context
        // If looking up the package info throws, any exception leaves the app version null and the
        // DeviceInfo is still built.
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        // The external id comes from the SDK's unique device id. Model, device name and OS release
        // come from android.os.Build.
        return DeviceInfo.builder()
            .appVersion(appVersion)
            .externalId(getOAX().util().uniqueDeviceId())
            .model(Build.MODEL)
            .name(Build.DEVICE)
            .version(Build.VERSION.RELEASE)
            .build()
    }

    /**
     * GET reads the current share link. The two methods below POST to request one and DELETE to
     * revoke one, all on the same path.
     */
    override fun fetchShareLink(): BaseRequest<CommunityResult<String>> =
        call(STRING) { createHttpGet(uri("shareLink"), headers(it)) }

    override fun requestShareLink(): BaseRequest<CommunityResult<String>> =
        call(STRING) { createHttpPost(uri("shareLink"), headers(it)) }

    override fun revokeShareLink(): BaseRequest<CommunityResult<Boolean>> =
        call(BOOLEAN) { createHttpDelete(uri("shareLink"), headers(it)) }

    /**
     * Delegates with null caching options.
     */
    override fun fetchFollowersList(): BaseRequest<CommunityResult<List<Buddy>>> = fetchFollowersList(null)

    override fun fetchFollowersList(cachingOptions: CachingOptions?): BaseRequest<CommunityResult<List<Buddy>>> =
        callList(object : TypeReference<List<Buddy>>() {}, cachingOptions) { createHttpGet(uri("followers"), headers(it)) }

    /**
     * Posts the user ids as a JSON array and reads back the resulting buddies as a list.
     */
    override fun addFollowers(userIds: List<String>): BaseRequest<CommunityResult<List<Buddy>>> =
        callList(object : TypeReference<List<Buddy>>() {}) {
            createHttpPost(uri("followers"), headers(it), ObjectMappers.getSharedMapper().writeValueAsString(userIds))
        }

    /**
     * The ids go into one comma-joined `ids` parameter. For example, ["a", "b"] gives ids=a,b, and
     * an empty list gives an empty string.
     */
    override fun removeFollowers(userIds: List<String>): BaseRequest<CommunityResult<Boolean>> =
        call(BOOLEAN) { createHttpDelete(uri("followers").appendQueryParameter("ids", userIds.joinToString(",")), headers(it)) }

    /**
     * Uses the same `ids` encoding as removeFollowers and reads a list of messages.
     * fetchLocationHistory differs only in the `history` path.
     */
    override fun fetchLastLocations(userIds: List<String>): BaseRequest<CommunityResult<List<PelvaNixMessage>>> =
        callList(MESSAGES) { createHttpGet(uri("last").appendQueryParameter("ids", userIds.joinToString(",")), headers(it)) }

    override fun fetchLocationHistory(userIds: List<String>): BaseRequest<CommunityResult<List<PelvaNixMessage>>> =
        callList(MESSAGES) { createHttpGet(uri("history").appendQueryParameter("ids", userIds.joinToString(",")), headers(it)) }

    /** The buddies the user follows, with the time of their last message. */
    override fun fetchFollowingIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        call(object : TypeReference<List<IdListAnswer>>() {}) { createHttpGet(uri("following"), headers(it)) }

    /**
     * The body is an ObjectNode of the form {"shareLink": url}, not a string serialized here.
     */
    override fun followUsingShareLink(url: String): BaseRequest<CommunityResult<Boolean>> =
        call(BOOLEAN) { createHttpPost(uri("following"), headers(it), ObjectMappers.getSharedMapper().createObjectNode().put("shareLink", url)) }

    override fun unfollow(userIds: List<String>): BaseRequest<CommunityResult<Boolean>> =
        call(BOOLEAN) { createHttpDelete(uri("following").appendQueryParameter("ids", userIds.joinToString(",")), headers(it)) }

    /**
     * The query's parameters are appended to the `users` path.
     */
    override fun suggestUsers(query: UserSuggestQuery): BaseRequest<CommunityResult<List<UserSuggestion>>> =
        callList(object : TypeReference<List<UserSuggestion>>() {}) { createHttpGet(query.appendAsParams(uri("users")), headers(it)) }

    /**
     * Shared type references are built once. The anonymous subclasses keep the generic list type
     * available for Jackson.
     */
    private companion object {
        val BOOLEAN = object : TypeReference<List<Boolean>>() {}
        val STRING = object : TypeReference<List<String>>() {}
        val MESSAGES = object : TypeReference<List<PelvaNixMessage>>() {}
    }
}

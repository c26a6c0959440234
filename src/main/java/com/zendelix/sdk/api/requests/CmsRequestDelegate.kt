package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OARequestDelegate
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.regex.Pattern

/**
 * Manipulates and passes a request through to the [wrappedRequestDelegate].
 */
internal class CmsRequestDelegate(
    private val wrappedRequestDelegate: RequestDelegate
) : OARequestDelegate {

    private var oa: OAX? = null

    /**
     * Rewrites the encoded path of whitelisted APIs from /project/{projectIdOrAlias}/path1 to
     * /cms/{projectIdOrAlias}/path1.
     */
    @Throws(IOException::class)
    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response? {
        val incomingHttpUrl = request.url
        val path = incomingHttpUrl.encodedPath
        val apiName = extractApiName(path)

        if (apiName == null || !needsRewriteForApiName(apiName)) {
            // This request is not whitelisted for rewriting, just pass it through.
            return wrappedRequestDelegate.request(requestHandler, request, cachingOptions)
        }

        // Build up a new url
        val builder = incomingHttpUrl.newBuilder()
        var modifiedCachingOptions = cachingOptions

        // This stays null until setOA has been called; in that case no orgId is added and the
        // cache tag is left unchanged.
        val activeLogonOrgId = oa?.community()?.user()?.activeSession?.logonOrgId

        if (activeLogonOrgId != null) {
            if (incomingHttpUrl.queryParameter("orgId") == null) {
                // If there is an active session with a logon org and the caller set no orgId, add it to the request url.
                builder.addQueryParameter("orgId", activeLogonOrgId)
            }
            // Appending the org id makes the cache tag differ for each logon org. Options without
            // a tag pass through unchanged.
            cachingOptions.tag?.let { currentCacheTag ->
                // If there is a cache tag set, append the current org id to it.
                modifiedCachingOptions = cachingOptions.newBuilder().tag("$currentCacheTag:$activeLogonOrgId").build()
            }
        }

        val updatedRequest = request.newBuilder().url(builder.encodedPath(rewritePath(path, apiName)).build()).build()

        return wrappedRequestDelegate.request(requestHandler, updatedRequest, modifiedCachingOptions)
    }

    /**
     * @param path encoded path of the request
     * @param apiName path of a specific API, e.g. category/tree/
     * @return a rewritten path that uses the CMS endpoint instead of the Project endpoint.
     */
    private fun rewritePath(path: String, apiName: String): String {
        val updatedApiName = when {
            apiName.startsWith("community/login") -> apiName.replace("community/login", "login")
            apiName.startsWith("community/logout") -> apiName.replace("community/logout", "logout")
            else -> apiName
        }
        // Both replacements change every occurrence. For example, "/project/abc/community/login"
        // becomes "/cms/abc/login".
        return path
            .replace("/project/", "/cms/")
            .replace(apiName, updatedApiName)
    }

    override fun setOA(oa: OAX) {
        this.oa = oa
        (this.wrappedRequestDelegate as? OARequestDelegate)?.setOA(oa)
    }

    private fun needsRewriteForApiName(apiName: String): Boolean {
        // This is a prefix match, so "category/tree/routing" is already covered by
        // "category/tree", and "filters" would also match "filter".
        return WHITELISTED_API_NAMES.any { apiName.startsWith(it) }
    }

    companion object {

        /**
         * The lazy \S+? stops the id segment at the first slash, and group 1 takes the rest. For
         * example, "/project/abc/filter/x" gives "filter/x".
         */
        private val URL_PATTERN = Pattern.compile("/project/\\S+?/(\\S+)")

        /**
         * The path fragments we want to farm over to CMS
         */
        private val WHITELISTED_API_NAMES: Set<String> = setOf(
            "category/tree",
            "category/tree/routing",

            "filter",

            "contents",
            "contentTypes",
            "search",

            "facility",
            "task",

            "sync/ooi/content",

            "community/login",
            "community/logout",
            "setLogonOrg"
        )

        @JvmStatic
        fun extractApiName(uriFragment: String?): String? {
            // A null or non-matching path yields null, which request() treats as not whitelisted.
            if (uriFragment == null) {
                return null
            }
            val matcher = URL_PATTERN.matcher(uriFragment)
            return if (matcher.find() && matcher.groupCount() >= 1) {
                matcher.group(1)
            } else null
        }
    }
}

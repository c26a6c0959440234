/*
 * Adds an rloc query parameter, computed by getRloc from the device location, to requests accepted
 * by the RequestMatcher. The location is queried from the configuration's locationDataSource on
 * every matching request. When no source is configured or it returns no location, the request is
 * unchanged.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.utils.extensions.getRloc
import okhttp3.Request

/**
 * Calls [getRloc] on the current device location and sets this as `rloc` query parameter if
 * successful.
 */
internal class RLocRequestTransformer(private val requestMatcher: RequestMatcher) :
    WrapAndTransformRequestDelegate.RequestTransformer {

    private fun attachRLocParameter(request: Request, location: ApiLocation?): Request {
        if (location == null) {
            return request
        }

        val rloc = location.getRloc().toString()

        // addQueryParameter appends, so an rloc already in the URL stays alongside the new one.
        val urlBuilder = request.url.newBuilder()
            .addQueryParameter("rloc", rloc)

        return request.newBuilder()
            .url(urlBuilder.build())
            .build()
    }

    override fun transform(oa: OAX, request: Request): Request {
        if (!requestMatcher.match(request)) {
            return request
        }

        val locationDataSource = oa.configuration.locationDataSource

        return attachRLocParameter(request, locationDataSource?.queryLocation())
    }
}

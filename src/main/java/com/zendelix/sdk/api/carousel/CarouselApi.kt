/*
 * Loads the paywall carousel from the carousel/paywall endpoint, either with every panel or with
 * only the named panels. All four public overloads end in createCarouselRequest, which builds the
 * GET request, parses it with CarouselResponseParser and wraps it as a single-result request.
 */
package com.zendelix.sdk.api.carousel

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CarouselModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

class CarouselApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CarouselModule {

    override fun loadCarousel(panels: List<String>): BaseRequest<Carousel> {
        return loadCarousel(panels, null)
    }

    override fun loadCarousel(): BaseRequest<Carousel> {
        // The cast makes the call resolve to the CachingOptions? overload rather than the one
        // taking a panel list.
        return loadCarousel(null as CachingOptions?)
    }

    override fun loadCarousel(panels: List<String>, options: CachingOptions?): BaseRequest<Carousel> {
        return createCarouselRequest(panels, options)
    }

    override fun loadCarousel(options: CachingOptions?): BaseRequest<Carousel> {
        return createCarouselRequest(null, options)
    }

    /**
     * A null panels list means no panels parameter is sent.
     */
    private fun createCarouselRequest(panels: List<String>? = null, options: CachingOptions?): BaseRequest<Carousel> =
        RequestFactory.createSingleResultRequest(
            createBaseRequest(createRequest(panels), CarouselResponseParser(), options)
        )

    private fun createRequest(panels: List<String>? = null): Request {
        val uriBuilder = getBaseUriBuilder().appendPath("carousel")
            .appendPath("paywall") // fixed path

        if (panels != null) {
            // Panels are joined with commas, so ["a", "b"] becomes panels=a,b.
            uriBuilder.appendQueryParameter("panels", UriBuilder.joinTokens(",", panels))
        }

        return createHttpGet(uriBuilder)
    }

    /**
     * Rebuilt on each access: maxStale 86400 with the UPDATE_BACKGROUND policy.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
    }
}

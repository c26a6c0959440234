package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel

/**
 * Provides access to the carousel.
 */
public interface CarouselModule : BaseModule {

    /**
     * Loads the carousel.
     */
    public fun loadCarousel(): BaseRequest<Carousel>

    /**
     * Loads the carousel.
     */
    public fun loadCarousel(
        cachingOptions: CachingOptions?
    ): BaseRequest<Carousel>

    /**
     * Loads a custom carousel.
     */
    public fun loadCarousel(
        ids: List<String>
    ): BaseRequest<Carousel>

    /**
     * Loads a custom carousel.
     */
    public fun loadCarousel(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): BaseRequest<Carousel>
}

package com.zendelix.sdk.api.carousel

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.coroutine.JacksonObjectParser
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.objects.Carousel

/** Reads the carousel of a `carousel/paywall` answer. */
internal class CarouselResponseParser : ObjectParser<Carousel> by JacksonObjectParser(object : TypeReference<Carousel>() {})

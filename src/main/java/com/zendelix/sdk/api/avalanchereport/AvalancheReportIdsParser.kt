package com.zendelix.sdk.api.avalanchereport

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.coroutine.JacksonObjectParser
import com.zendelix.sdk.api.coroutine.ObjectParser

/** Reads the report ids of an `avalanche/regions` answer. */
internal class AvalancheReportIdsParser : ObjectParser<IdListAnswer> by JacksonObjectParser(object : TypeReference<IdListAnswer>() {})

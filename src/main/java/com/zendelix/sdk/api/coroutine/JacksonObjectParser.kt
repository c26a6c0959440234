/*
 * Reads a stream into the type given by a Jackson TypeReference, using the validating shared
 * mapper unless told otherwise, and then closes the stream.
 */
package com.zendelix.sdk.api.coroutine

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ObjectMappers
import java.io.IOException
import java.io.InputStream

/**
 * Parses an api object using the shared mapper of [ObjectMappers], or its validating one if [validate] is set.
 */
class JacksonObjectParser<T> @JvmOverloads constructor(private val type: TypeReference<T>, private val validate: Boolean = true) : ObjectParser<T> {
    override fun parse(stream: InputStream?): T? {
        // A null stream, such as a missing response body, yields null without touching a mapper.
        if (stream == null) return null

        val mapper = if (validate) {
            ObjectMappers.getSharedValidatingMapper()
        } else {
            ObjectMappers.getSharedMapper()
        }
        val result = mapper
            .readerFor(type)
            .readValue<T>(stream)
        // Only reached when readValue returns; if it throws, the stream stays open here.
        closeStream(stream)

        return result
    }

    private fun closeStream(stream: InputStream?) {
        if (stream != null) {
            try {
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}

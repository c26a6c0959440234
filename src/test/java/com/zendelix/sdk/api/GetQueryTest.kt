/*
 * Exercises the GetQuery parameter store through a minimal subclass whose newBuilder copies a
 * query by parsing its own query string back in. The test therefore checks that encoding and
 * decoding round-trip values with spaces and ampersands, numbers and multi-valued parameters.
 */
package com.zendelix.sdk.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class GetQueryTest {

    private class Query(builder: Builder) : GetQuery(builder) {
        override fun newBuilder() = Builder().fillFrom(asQueryString())

        class Builder : GetQueryBuilder<Builder, Query>() {
            override fun self() = this
            override fun build() = Query(this)
        }
    }

    @Test
    fun queryStringRoundTripKeepsValuesAndMultiValues() {
        // cat gets the value 1 twice, yet the query keeps only 1 and 2, so adding a multi-value
        // skips duplicates.
        val query = Query.Builder().set("q", "a b&c").set("count", 20).set("bbox", listOf(10.5, 47.0)) { it.toString() }
            .addMultiValueParameterValue("cat", "1").addMultiValueParameterValue("cat", "2").addMultiValueParameterValue("cat", "1")
            .build()
        val copy = query.newBuilder().removeMultiValueParameterValue("cat", "1").build()
        assertEquals("a b&c", copy.getStringValue("q"))
        assertEquals(20, copy.getIntValue("count"))
        assertEquals(listOf(10.5, 47.0), copy.getDoubleValues("bbox"))
        assertEquals(listOf("1", "2"), query.getStringValues("cat"))
        assertEquals(listOf("2"), copy.getStringValues("cat"))
        // Removing the last value drops the parameter entirely. A parameter that is missing reads
        // as -1 from getIntValue.
        assertFalse(copy.newBuilder().removeMultiValueParameterValue("cat", "2").build().has("cat"))
        assertEquals(-1, copy.getIntValue("missing"))
    }
}

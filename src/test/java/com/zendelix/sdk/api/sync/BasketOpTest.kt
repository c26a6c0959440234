/*
 * Checks BasketOp.SET: after ADD of a and b, SET with b, c, c leaves exactly b and c in that
 * order, so SET replaces the whole item list and stores a repeated id once.
 */
package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.sdk.api.sync.BasketsRepository.Utils.BasketOp
import org.junit.Assert.assertEquals
import org.junit.Test

class BasketOpTest {

    @Test
    fun setReplacesTheItemsWithTheGivenIdsOnce() {
        val json = ObjectMapper().createObjectNode()
        BasketsRepository.Utils.apply(json, BasketOp.ADD, "a", "b")
        BasketsRepository.Utils.apply(json, BasketOp.SET, "b", "c", "c")
        assertEquals(listOf("b", "c"), json.path("items").map { it.path("id").asText() })
    }
}

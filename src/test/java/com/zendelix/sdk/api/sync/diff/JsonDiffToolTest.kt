/*
 * Checks JsonDiffTool.threeWayMerge on small objects. A change on one side only is kept, a field
 * changed on both sides takes the value from the side with the newer timestamp, and nested objects
 * are merged field by field. The helper stamps the local copy either a day after the base, which
 * is later than the server copy, or the same as the base, which is earlier. The first key set is
 * always meta, and the second names the arrays merged by element.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonDiffToolTest {

    private fun json(text: String) = ObjectMapper().readTree(text) as ObjectNode

    private fun merge(local: String, base: String, server: String, localIsNewer: Boolean = true, arrays: Set<String> = setOf()) =
        JsonDiffTool.threeWayMerge(
            JsonWithTimestamp(json(local), if (localIsNewer) "2026-01-02T00:00:00Z" else "2026-01-01T00:00:00Z"),
            JsonWithTimestamp(json(base), "2026-01-01T00:00:00Z"),
            JsonWithTimestamp(json(server), "2026-01-01T12:00:00Z"),
            setOf("meta"), arrays
        )

    @Test
    fun changesOnEitherSideAreKept() {
        val result = merge(
            """{"title":"local","text":"old","meta":{"v":1}}""",
            """{"title":"old","text":"old","meta":{"v":1}}""",
            """{"title":"old","text":"server","meta":{"v":2}}"""
        )
        assertEquals(json("""{"title":"local","text":"server","meta":{"v":2}}"""), result.json)
        // Only the local title change becomes a patch. The server's changes to text and meta
        // appear in the merged JSON but produce no patch.
        assertEquals(listOf("replace /title"), result.patches.map { "${it.op} ${it.path}" })
    }

    @Test
    fun conflictsGoToTheNewerSide() {
        val base = """{"title":"old","rating":{"a":1,"b":1}}"""
        val server = """{"title":"server","rating":{"a":1,"b":3}}"""
        val local = """{"title":"local","rating":{"a":2,"b":1}}"""
        // In rating, a changes only locally and b only on the server, so both changes survive
        // either way. Only title, changed on both sides, follows localIsNewer.
        assertEquals(json("""{"title":"local","rating":{"a":2,"b":3}}"""), merge(local, base, server).json)
        assertEquals(json("""{"title":"server","rating":{"a":2,"b":3}}"""), merge(local, base, server, localIsNewer = false).json)
    }

    @Test
    fun whitelistedArraysKeepAdditionsOfBothSides() {
        val result = merge("""{"ids":[1,2,4]}""", """{"ids":[1,2,3]}""", """{"ids":[2,3,5]}""", arrays = setOf("ids"))
        // Worked through: the base is 1,2,3. Locally 3 was removed and 4 added, and on the server
        // 1 was removed and 5 added. The merge drops 1 and 3, keeps the server order 2,5, then
        // appends the local 4. Without the whitelist the newer local array wins as a whole.
        assertEquals(json("""{"ids":[2,5,4]}"""), result.json)
        assertEquals(json("""{"ids":[1,2,4]}"""), merge("""{"ids":[1,2,4]}""", """{"ids":[1,2,3]}""", """{"ids":[2,3,5]}""").json)
    }
}

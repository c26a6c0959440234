/*
 * Tests CouchbaseStore, opened under the name test, covering the queue for each tag, the sync
 * states of a stored object, property queries and trimming. Objects are keyed by both a backend id
 * and a local id. The state test walks one object from NEW through SYNCED, UPDATED and DELETED
 * back to UPDATED and then removes it, reading the state through getObjectsByBackendIds each time.
 * Helpers build flat JSON with string values from key and value pairs.
 */
package com.zendelix.sdk.api.sync.store

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore.Tag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CouchbaseStoreTest {

    private val store = CouchbaseStore(RuntimeEnvironment.getApplication(), "test")

    /**
     * Arguments are taken two at a time as key then value, so an even count is expected.
     */
    private fun json(vararg pairs: String): ObjectNode = JsonNodeFactory.instance.objectNode().apply {
        pairs.toList().chunked(2).forEach { put(it[0], it[1]) }
    }

    /**
     * With true the lookup still finds an object in the DELETED state, which the state test relies
     * on.
     */
    private fun state(backendId: String) =
        store.getObjectsByBackendIds(listOf(backendId), true).single().state

    @Test
    fun queueKeepsTheOrderOfAdding() {
        // Each queue entry has a key, a tag and JSON. Reading one tag keeps the order of adding
        // across keys, and the second b entry under BEFORE is kept as its own entry.
        store.addObjectsToQueue(listOf(
            FifoQueueObject("b", Tag.BEFORE, json("n", "1")),
            FifoQueueObject("a", Tag.BEFORE, json("n", "2")),
            FifoQueueObject("a", Tag.AFTER, json("n", "3")),
            FifoQueueObject("b", Tag.BEFORE, json("n", "4")),
        ))
        assertEquals(listOf("1", "2", "4"), store.getObjectsFromQueue(Tag.BEFORE).map { it.json.path("n").asText() })

        // Removing key b under BEFORE drops both b entries and leaves a. The AFTER entry is
        // untouched.
        store.removeObjectsFromQueue("b", Tag.BEFORE)
        assertEquals(listOf("a"), store.getObjectsFromQueue(Tag.BEFORE).map { it.key })
        assertEquals(listOf("3"), store.getObjectsFromQueue(Tag.AFTER).map { it.json.path("n").asText() })
    }

    @Test
    fun objectsGoThroughTheirSyncStates() {
        val local = json("id", "tours:1", "localId", "tours:1", "title", "A")
        // A new object is stored with its local id also serving as backend id and null as the
        // third argument. It starts as NEW and counts as unsynced.
        assertTrue(store.addObject("tours:1", "tours:1", null, local, local, "2026-01-01T00:00:00Z"))
        assertEquals(SyncObject.State.NEW, state("tours:1"))
        assertEquals(listOf("tours:1"), store.unsyncedObjectIds)

        val server = json("id", "42", "title", "A")
        // setSyncObject maps backend id 42 to the local id. The object is then SYNCED, found under
        // 42 and no longer unsynced.
        store.setSyncObject("42", "tours:1", server, server, "2026-01-02T00:00:00Z", server, "2026-01-02T00:00:00Z")
        assertEquals(SyncObject.State.SYNCED, state("42"))
        assertEquals(mapOf("42" to "tours:1"), store.getMappedLocalIds(listOf("42")))
        assertTrue(store.unsyncedObjectIds.isEmpty())

        // The update is addressed by local id. It moves the object to UPDATED and gives its local
        // sync id the update timestamp.
        assertTrue(store.updateObject("tours:1", json("id", "42", "title", "B"), json("title", "B"), "2026-01-03T00:00:00Z"))
        assertEquals(SyncObject.State.UPDATED, state("42"))
        assertEquals("2026-01-03T00:00:00Z", store.localSyncIds.single().timestamp)

        // Marking 42 as locally deleted and then deleting by local id leaves a DELETED record that
        // keeps the last local JSON. The record also leaves the local sync ids.
        store.addLocalDeletedIds(listOf("42"))
        store.deleteObjectsAndRelatedMediaByLocalIds(listOf("tours:1"))
        assertEquals(SyncObject.State.DELETED, state("42"))
        assertTrue(store.localSyncIds.isEmpty())
        assertEquals("B", store.getDeletedSyncObject("42").localJson.path("title").asText())

        // Restoring by local id brings the object back as UPDATED and drops 42 from the recently
        // deleted ids.
        assertTrue(store.restoreObjects(listOf("tours:1")))
        assertEquals(SyncObject.State.UPDATED, state("42"))
        assertFalse(store.recentlyLocalDeletedIds().contains("42"))

        // Deleting by backend id removes the record and the media of its local id, so even a
        // lookup that includes deleted objects finds nothing.
        assertTrue(store.deleteObjectsAndRelatedMediaByBackendIds(listOf("42")))
        assertNull(store.getMedia("tours:1"))
        assertTrue(store.getObjectsByBackendIds(listOf("42"), true).isEmpty())
    }

    @Test
    fun queriesFilterByValuesAndBoxesAndOrder() {
        val objects = mapOf(
            "a" to """{"title":"Peak","point":[11.0,47.0],"created":"2"}""",
            "b" to """{"title":"Lake","bbox":[[10.0,46.0],[12.0,48.0]],"created":"3"}""",
            "c" to """{"title":"Far","point":[20.0,50.0],"created":"1"}"""
        )
        // Three objects: a has a point, b a box and c a point, and each has a created value used
        // for ordering.
        objects.forEach { (id, text) ->
            val json = com.fasterxml.jackson.databind.ObjectMapper().readTree(text) as ObjectNode
            store.addObject(id, "m:$id", null, json, json, "2026-01-01T00:00:00Z")
        }
        val box = BoundingBox(46.5, 10.5, 47.5, 11.5)
        // a matches because its point lies inside the box, b because its box intersects it, and c
        // matches neither. Descending created then puts b (3) before a (2).
        val inBox = store.query(SyncEngineObjectStoreQuery.builder()
            .intersectBoundingBoxProperties(mapOf("json.bbox" to box))
            .containedInBoundingBoxProperties(mapOf("json.point" to box))
            .selectedStringProperties(setOf("snippetJson.title"))
            .orderingProperty("json.created").orderingDescending(true)
            .build())
        assertEquals(listOf("Lake", "Peak"), inBox.map { it.getString("snippetJson.title") })

        // anyOfStringProperties matches the objects whose localId is one of the listed values.
        val picked = store.query(SyncEngineObjectStoreQuery.builder().anyOfStringProperties(mapOf("localId" to listOf("m:c"))).build())
        assertEquals(listOf("c"), picked.map { it.getString("id") })
    }

    @Test
    fun trimKeepsTheNewestObjects() {
        for (i in 1..5) {
            // The timestamps rise with i, so object 5 is the newest.
            store.addObject("$i", "c:$i", null, json("id", "$i"), json("id", "$i"), "2026-01-0${i}T00:00:00Z")
        }
        // Trimming to two keeps the two objects with the latest timestamps, local ids c:4 and c:5.
        store.trimToObjectCount(2, false)
        assertEquals(setOf("c:4", "c:5"), store.localIds.toSet())
    }
}

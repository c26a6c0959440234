/*
 * Checks how the two shared Jackson mappers read and write the SDK's object model: snippets chosen
 * by their type field, the validating mapper's dropping of bad entries, round trips that keep
 * unknown fields, the mixin that "other" snippets need, detailed content, image lists, GeoJSON
 * helpers and bounding boxes. Each test builds its JSON inline, reads it with the plain or
 * validating mapper (or a copy carrying a mixin), and asserts on the typed result or on the tree
 * of what is written back. The tests share only the two mappers, which none of them changes, so
 * they run in any order.
 */
package com.zendelix.sdk.objects

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ObjectsJsonTest {

    private val plain = ObjectMappers.getSharedMapper()
    private val validating = ObjectMappers.getSharedValidatingMapper()
    /**
     * The type reference keeps the element type at runtime, so readValue returns typed snippets;
     * elements are nullable because the plain mapper reads an unknown type as a null entry.
     */
    private val snippets = object : TypeReference<List<OoiSnippet?>>() {}

    /**
     * Builds the smallest snippet JSON with id "<type>-1", a category and a point array in
     * longitude, latitude, altitude order; extra is pasted before the closing brace, so it must
     * start with a comma.
     */
    private fun snippet(type: String, extra: String = "") =
        """{"id":"$type-1","type":"$type","title":"T $type","category":{"id":"c1","title":"C"},"point":[11.5,47.25,800]$extra}"""

    @Test
    fun snippetTypeIsPickedByTypeAndUnknownTypesReadAsNull() {
        // Type "list" reads as a basket snippet, and "nosuchtype" becomes a null element instead
        // of failing the whole list.
        val list = plain.readValue("[${snippet("tour")},${snippet("poi", ",\"openState\":\"closed\"")},${snippet("list")},${snippet("nosuchtype")}]", snippets)
        assertTrue(list[0] is TourSnippet)
        assertEquals(OpenState.CLOSED, (list[1] as PoiSnippet).openState)
        assertTrue(list[2] is BasketSnippet)
        assertEquals(OoiType.BASKET, list[2]!!.type)
        assertNull(list[3])
        // The point array [11.5,47.25,800] is longitude first, so latitude is the second value,
        // 47.25, and altitude the third, 800.
        assertEquals(47.25, list[0]!!.point.latitude, 0.0)
        assertEquals(800.0, list[0]!!.point.altitude, 0.0)
        // A missing open state never reads as null.
        assertEquals(OpenState.UNKNOWN, (plain.readValue(snippet("tour"), OoiSnippet::class.java) as TourSnippet).openState)
    }

    @Test
    fun validatingMapperDropsInvalidAndUnknownSnippets() {
        // Lacks a title, which only the validating mapper treats as invalid.
        val noTitle = """{"id":"x","type":"tour","category":{"id":"c1"}}"""
        val list = validating.readValue("[${snippet("tour")},$noTitle,${snippet("nosuchtype")}]", snippets)
        // The validating mapper removes both the titleless and the unknown-type entry, where the
        // plain mapper would keep a null in its place.
        assertEquals(listOf("tour-1"), list.map { it!!.id })
        assertNull(validating.readValue(noTitle, OoiSnippet::class.java))
        assertTrue(plain.readValue(noTitle, OoiSnippet::class.java) is TourSnippet)
    }

    @Test
    fun unknownFieldsSurviveARoundTrip() {
        // customField is no known property, yet it must be kept; meta.workflow "published" maps to
        // PUBLISHED.
        val tour = plain.readValue(snippet("tour", ",\"customField\":{\"a\":[1,2]},\"meta\":{\"workflow\":\"published\"}"), OoiSnippet::class.java)
        assertEquals(Meta.WorkflowState.PUBLISHED, tour.meta.workflow)
        // Writes the snippet, then reads the output as a tree to inspect its keys.
        val json = plain.readTree(plain.writeValueAsString(tour)) as ObjectNode
        // The output carries the unknown field, the type key and the point as an array again,
        // longitude first, and has no valid key.
        assertEquals(2, json.path("customField").path("a").size())
        assertEquals("tour", json.path("type").asText())
        assertFalse(json.has("valid"))
        assertEquals(11.5, json.path("point")[0].asDouble(), 0.0)
        // Reading the written JSON again gives an object equal to the first read.
        assertEquals(tour, plain.readValue(json.toString(), OoiSnippet::class.java))
    }

    @Test
    fun otherSnippetsNeedTheMixin() {
        val other = """{"id":"o1","type":"other","title":"Here","point":[8.0,46.0],"data":{"type":"location","isOwnPosition":true}}"""
        // Without the mixin, type "other" is read as null, like an unknown type.
        assertNull(plain.readValue(other, OoiSnippet::class.java))
        // The mixin goes on a copy of the shared mapper, so the shared one and the other tests
        // keep reading without it.
        val mixed = plain.copy().addMixIn(OoiSnippet::class.java, OoiSnippetMixin::class.java)
        val snippet = mixed.readValue(other, OoiSnippet::class.java) as OtherSnippet
        assertTrue((snippet.data as LocationSnippetData).isOwnPosition)
        // The data's own type, location, survives a write and a second read.
        val again = mixed.readValue(mixed.writeValueAsString(snippet), OoiSnippet::class.java) as OtherSnippet
        assertTrue(again.data is LocationSnippetData)
        assertTrue(mixed.readValue(snippet("poi"), OoiSnippet::class.java) is PoiSnippet)
    }

    @Test
    fun detailedContentReadsAsItsClassAndGivesItsSnippet() {
        // Read as OoiDetailed, type "tour" gives a Tour, with its image list read from plain
        // objects.
        val tour = plain.readValue(snippet("tour", ",\"texts\":{},\"images\":[{\"id\":\"i1\",\"type\":\"image\",\"title\":\"I\"}]"), OoiDetailed::class.java) as Tour
        assertEquals("i1", tour.images[0].id)
        val snippet = tour.asSnippet()
        // The class is compared exactly, so asSnippet must give a TourSnippet itself, not a
        // subclass, with the tour's id.
        assertEquals(TourSnippet::class.java, snippet.javaClass)
        assertEquals(tour.id, snippet.id)
        // Page widget items are also chosen by type: "teaser" gives a teaser item, and appearance
        // "right" maps to RIGHT.
        val page = plain.readValue("""{"type":"teaser","title":"X","appearance":"right"}""", PageWidgetItem::class.java)
        assertEquals(PageWidgetTeaserItem.Appearance.RIGHT, (page as PageWidgetTeaserItem).appearance)
    }

    @Test
    fun imagesAreReplacedByIdAndPlacedInFrontOrBack() {
        fun image(id: String, title: String) = Image.builder().id(id).title(title).build()
        // Trace: a/1 is added, then b/1 at the back, giving [a/1, b/1]; adding a/2 at the back
        // first drops a/1 by id and then appends, giving [b/1, a/2].
        val tour = Tour.builder().id("t").addImage(image("a", "1")).addImage(image("b", "1"), false)
            .addImage(image("a", "2"), false).build()
        assertEquals(listOf("b" to "1", "a" to "2"), tour.images.map { it.id to it.title })
        // Removal matches by id alone: title "x" still removes a/2.
        assertEquals(listOf("b"), tour.newBuilder().removeImage(image("a", "x")).build().images.map { it.id })
        val related = ImageSnippet.builder().addRelation(ImageSnippet.Relation.IS_PRIMARY).build()
        assertTrue(related.hasRelation(ImageSnippet.Relation.IS_PRIMARY))
        assertFalse(related.hasRelation(ImageSnippet.Relation.IS_GALLERY))
    }

    @Test
    fun geoJsonGeometryRules() {
        // Two features: a LineString whose two coordinates have altitudes and whose properties
        // hold times and a meta length, and a Point without altitude.
        val json = """{"type":"FeatureCollection","features":[
            {"type":"Feature","geometry":{"type":"LineString","coordinates":[[11.0,47.0,500],[11.0,47.01,600]]},"properties":{"times":[1,2],"meta":{"length":1200}}},
            {"type":"Feature","geometry":{"type":"Point","coordinates":[11.0,47.02]},"properties":{}}]}"""
        val fc = plain.readValue(json, GeoJson::class.java) as GeoJsonFeatureCollection
        // Coordinates are joined across features: two from the line plus one point gives 3.
        assertEquals(3, fc.joinedCoordinates().size)
        assertEquals(listOf(1L, 2L), fc.joinedTimestamps())
        // Only the line counts: 0.01 degrees of latitude at about 111.2 km per degree is about
        // 1112 m; the gap from the line's end to the point adds nothing.
        assertEquals(1112.0, GeoJsonUtils.length(fc), 1.0)
        // The meta length is read as given, 1200, not the computed 1112.
        assertEquals(1200.0, GeoJsonUtils.getMetaValueAsDouble(fc, "length")!!, 0.0)
        assertEquals(600.0, GeoJsonUtils.maxAltitude(fc)!!, 0.0)
        // With no bbox in the JSON, the box is computed from all coordinates, so its north edge
        // reaches the point's 47.02.
        assertEquals(47.02, fc.bbox.northEast.latitude, 1e-9)
        val reversed = GeoJsonUtils.reverse(fc)
        // After reversing, the collection's point is the former last coordinate, at latitude
        // 47.02.
        assertEquals(47.02, reversed.point.latitude, 1e-9)
        // The features are reversed too, so index 1 is now the line, and its times run backwards.
        assertEquals(listOf(2L, 1L), reversed.features[1].joinedTimestamps())
        // Normalizing a bare geometry wraps it in a collection of one feature.
        assertTrue(GeoJsonUtils.normalize(Point.builder().coordinates(ApiLocation(1.0, 2.0)).build()).features.size == 1)
        assertTrue(LineString.builder().build().isEmpty)
        // A Point whose type is set to LINE_STRING is invalid: the type must fit the class.
        assertFalse(Point.builder().type(GeoJson.Type.LINE_STRING).coordinates(ApiLocation(1.0, 2.0)).build().isValid)
        // The box written is the one given, not the computed one.
        assertNull(plain.readTree(plain.writeValueAsString(fc)).get("bbox")?.takeIf { !it.isNull })
    }

    @Test
    fun boundingBoxRules() {
        // A box reads from two [longitude, latitude] corners or from four flat numbers, and both
        // give equal boxes.
        val box = plain.readValue("[[10.0,47.0],[11.0,48.0]]", BoundingBox::class.java)
        assertEquals(box, plain.readValue("[10.0,47.0,11.0,48.0]", BoundingBox::class.java))
        assertEquals("[[10.0,47.0],[11.0,48.0]]", plain.writeValueAsString(box))
        // ApiLocation takes latitude first, so (47.5, 10.5) lies inside longitudes 10 to 11 and
        // latitudes 47 to 48, and (46.9, 10.5) lies south of it.
        assertTrue(box.isValid && box.contains(ApiLocation(47.5, 10.5)) && !box.contains(ApiLocation(46.9, 10.5)))
        // The constructor takes south, west, north, east; (47..48, 10..11) intersected with
        // (47.5..49, 10.5..12) gives (47.5..48, 10.5..11).
        assertEquals(BoundingBox(47.5, 10.5, 48.0, 11.0), box.intersect(BoundingBox(47.5, 10.5, 49.0, 12.0)))
        // Disjoint boxes intersect to null.
        assertNull(box.intersect(BoundingBox(49.0, 12.0, 50.0, 13.0)))
        // A builder given no points builds null.
        assertNull(BoundingBox.builder().points(emptyList()).build())
        // Padding is in metres: 1113.2 m is 0.01 degrees of latitude at 111,320 m per degree, so
        // the south edge moves from 47.0 to 46.99.
        val padded = BoundingBox.builder().points(listOf(ApiLocation(47.0, 10.0))).padding(1113.2).build()
        assertEquals(46.99, padded.southWest.latitude, 1e-6)
        // Padding widens longitude as well, so a one-point box no longer has an empty span.
        assertTrue(padded.northEast.longitude > 10.0 && !padded.isEmptySpan)
        // A box whose south edge, 48, lies north of its north edge, 47, is invalid.
        assertFalse(BoundingBox(48.0, 10.0, 47.0, 11.0).isValid)
    }
}

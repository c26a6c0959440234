/*
 * Checks galleryImages on a point of interest and on a single image. For a point of interest, only
 * images carrying the gallery relation are returned. A single image passed on its own is returned
 * as a one-item list of itself.
 */
package app.action

import android.app.Application
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Poi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OoiDetailedExtractorsTest {

    @Test
    fun galleryKeepsOnlyGalleryImagesAndAnImageIsItsOwnGallery() {
        val gallery = Image.builder().id("g").addRelation(ImageSnippet.Relation.IS_GALLERY).build()
        val plain = Image.builder().id("p").addRelation(ImageSnippet.Relation.IS_PRIMARY).build()
        // The primary image comes first and is still left out, so the result depends on the
        // relation rather than on list position.
        val poi = Poi.builder().id("poi").images(listOf(plain, gallery)).build()

        assertEquals(listOf("g"), OoiDetailedExtractors.galleryImages(poi).map { it.id })
        // The plain image lacks the gallery relation but is returned anyway, because it is the
        // object passed in.
        assertEquals(listOf("p"), OoiDetailedExtractors.galleryImages(plain).map { it.id })
    }
}

/*
 * Turns image snippets into map features grouped by image, building them once on the first
 * getFeatures call and reusing that cached map afterwards, whatever context later calls pass.
 */
package app.map.features

import android.content.Context

import app.geo.bounds.MapFeature
import app.geo.bounds.MapFeatures

import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.utils.CollectionUtils

import java.util.HashMap
import java.util.Objects

class ImageFeatures(images: List<ImageSnippet> = listOf()) {

    /**
     * Equality and hashing compare only this copied list, so two instances with equal images are
     * equal whether or not either has built its features.
     */
    private val images: List<ImageSnippet> = CollectionUtils.safeCopy(images)

    private var featuresByImage: MutableMap<ImageSnippet, List<MapFeature>>? = null

    fun getFeatures(context: Context): Map<ImageSnippet, List<MapFeature>> {
        if (featuresByImage == null) {
            val result = HashMap<ImageSnippet, List<MapFeature>>()
            for (image in images) {
                // An image whose overlay call returns null gets no entry; the others get copies
                // with ids such as "img_0" and "img_1", built from the image id and position.
                MapFeatures.snippetOverlays(context, image)?.let {
                    // give every feature an id made of the image id and its index
                    val iterableFeatures = mutableListOf<MapFeature>()
                    for ((index, value) in it.withIndex()) {
                        val feature = value.toBuilder()
                            .setId("${image.id}_${index}")
                            .build()
                        iterableFeatures.add(feature)
                    }
                    result[image] = iterableFeatures
                }
            }
            featuresByImage = result
        }

        return featuresByImage ?: HashMap()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as ImageFeatures
        return images == that.images
    }

    override fun hashCode(): Int {
        return Objects.hash(images)
    }

}

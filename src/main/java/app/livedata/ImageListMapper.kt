/*
 * Wraps a list of image snippets into ImageFeatures with one constructor call.
 */
package app.livedata

import app.map.features.ImageFeatures
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet

object ImageListMapper : (List<ImageSnippet>) -> ImageFeatures {

    override fun invoke(it: List<ImageSnippet>) = ImageFeatures(it)
}

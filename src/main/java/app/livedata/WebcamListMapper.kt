/*
 * Wraps a list of webcam snippets into WebcamSnippets with one constructor call.
 */
package app.livedata

import app.map.features.WebcamSnippets
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet

object WebcamListMapper : (List<WebcamSnippet>) -> WebcamSnippets {

    override fun invoke(it: List<WebcamSnippet>) = WebcamSnippets(it)
}

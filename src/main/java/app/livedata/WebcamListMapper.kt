package app.livedata

import app.map.features.WebcamsData
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet

object WebcamListMapper : (List<WebcamSnippet>) -> WebcamsData {

    /**
     * Stateless, so the one shared instance wraps any webcam list.
     */
    override fun invoke(it: List<WebcamSnippet>) = WebcamsData(it)
}

package app.views

import app.map.features.RecommendedOois

/**
 * A fun interface, so a Kotlin lambda can be passed wherever a Callback is expected.
 */
fun interface Callback {
    /** Receives a list of names and a list of features. */
    fun onResult(
        names: List<String>,
        features: List<RecommendedOois.RecommendedType>,
    )
}

package app.livedata

import app.map.features.RecommendedData

class FilterIdentityMatcher(
    private val option: RecommendedData.Entry,
) : (RecommendedData.Entry) -> Boolean {

    /**
     * Identity, not equals: an equal but separate entry does not match.
     */
    override fun invoke(it: RecommendedData.Entry) = it === option
}

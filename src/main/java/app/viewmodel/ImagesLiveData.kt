/*
 * Loads the community images related to one content id and publishes them as this live data's
 * value. onUpdate and refresh both go through loadImages and differ only in whether the cache is
 * bypassed.
 */
package app.viewmodel

import android.app.Application
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.Image

class ImagesLiveData(
    private val id: String,
    private val updateIfEmpty: Boolean,
    application: Application
) : BroadcastLiveData<List<Image>?>(application) {

    override fun onUpdate() {
        // The cache is bypassed only when nothing has been published yet and updateIfEmpty is set.
        loadImages(value == null && updateIfEmpty)
    }

    override fun refresh() {
        loadImages(true)
    }

    fun loadImages(ignoreCache: Boolean) {
        val cachingOptions = if (ignoreCache) CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build() else null

        val relatedQuery = RelatedQuery.builder()
            .id(id)
            .type(RelatedQuery.Type.COMMUNITY_IMAGES)
            .count(Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))
            .startIndex(0)
            .sortBy(RelatedQuery.SortBy.CREATED_AT)
            .build()

        oax.contents().related.findOois(relatedQuery, cachingOptions)
            .async { result ->
                val images = result?.mapNotNull {
                    if (it is Image) it else null
                }

                value = images
            }
    }
}

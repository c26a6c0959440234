/*
 * Loads the OOIs related to one OOI id with the challenges relation type into a LiveData created
 * once per ViewModel. onUpdate fetches with default caching, refresh fetches with the UPDATE
 * caching policy, and both write the result into value. The LiveData is unregistered when the
 * ViewModel is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Provides [LiveData] with a list of [challenges][Challenge] for a certain [OoiDetailed].
 */
class OoiChallengesViewModel(application: Application) : AndroidViewModel(application) {
    private var ooiChallenges: BroadcastLiveData<List<OoiDetailed>>? = null

    /**
     * Returns [LiveData] with a list of [challenges][Challenge] for a certain [OoiDetailed].
     */
    fun getChallenges(ooiId: String): LiveData<List<OoiDetailed>> {
        // The ooiId of the first call is kept; later calls return the cached LiveData even for a
        // different id. The field is set before register runs.
        return ooiChallenges ?: return OoiChallengesLiveData(ooiId, getApplication()).apply {
            ooiChallenges = this
            register()
        }
    }

    override fun onCleared() {
        super.onCleared()
        ooiChallenges?.unregister()
    }

    class OoiChallengesLiveData : BroadcastLiveData<List<OoiDetailed>> {
        private val ooiId: String

        constructor(ooiId: String, application: Application) : super(application, null) {
            this.ooiId = ooiId
        }

        override fun onUpdate() {
            fetch()
        }

        override fun refresh() {
            // Differs from onUpdate only by passing an UPDATE caching policy instead of null.
            fetch(
                CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .build()
            )
        }

        fun fetch(cachingOptions: CachingOptions? = null) {
            oax.contents().related
                .findOois(
                    RelatedQuery.builder().id(ooiId).type(RelatedQuery.Type.CHALLENGES).build(),
                    cachingOptions
                )
                .async { onFound(it) }
        }

        /**
         * A null result sets value to null.
         */
        private fun onFound(challenges: List<OoiDetailed>?) {
            value = challenges
        }
    }
}

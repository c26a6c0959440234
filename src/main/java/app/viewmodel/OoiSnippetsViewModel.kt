/*
 * Caches a single registered snippet loader, keyed by the list of IDs it was built for. Passing
 * the same IDs in the same order returns it unchanged. A different list releases it first and then
 * registers a replacement. reload reruns the request of whichever loader is current.
 */
package app.viewmodel

import android.app.Application
import androidx.annotation.MainThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Loads and keeps a list of [OoiSnippet] given a list of IDs
 */
class OoiSnippetsViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private var ooiSnippets: BroadcastLiveData<List<OoiSnippet>>? = null
    private var ids: List<String>? = null

    override fun onCleared() {
        super.onCleared()
        ooiSnippets?.unregister()
    }

    fun getOoiSnippets(ids: List<String>): LiveData<List<OoiSnippet>> {
        ooiSnippets?.also { source ->
            if (this.ids != null && this.ids == ids) {
                return source
            }
            // Only reached for a different ID list; unregistering here keeps at most one loader
            // registered at a time.
            source.unregister()
        }

        return OoiSnippetsLoader(ids, getApplication())
            .also { source ->
                source.register()
                // Updated only after the new loader is registered, keeping ids and ooiSnippets in
                // step.
                this.ids = ids

                ooiSnippets = source
            }
    }

    /**
     * A no-op before getOoiSnippets has been called.
     */
    fun reload() {
        ooiSnippets?.onUpdate()
    }

    class OoiSnippetsLoader(
        private val ids: List<String>,
        application: Application,
    ) : BroadcastLiveData<List<OoiSnippet>>(application) {

        /**
         * Whatever the request returns, including null, becomes the new value.
         */
        override fun onUpdate() {
            val request = oax.contents().loadOoiSnippets(ids)
            request.async { result ->
                postResult(result)
            }
        }

        @MainThread
        private fun postResult(result: List<OoiSnippet>?) {
            value = result
        }

    }

}

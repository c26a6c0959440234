/*
 * Keeps one registered loader for the last list of IDs. A request with an equal list, compared
 * element by element and in order, returns that loader. Any other list unregisters it and
 * registers a loader for the new IDs. reload restarts the current loader's request without
 * creating a new loader.
 */
package app.viewmodel

import android.app.Application
import androidx.annotation.MainThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Loads and keeps a list of [OoiDetailed] given a list of IDs
 */
class OoiDetailedListViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private var ooiDetails: BroadcastLiveData<List<OoiDetailed>>? = null
    private var ids: List<String>? = null

    override fun onCleared() {
        super.onCleared()
        ooiDetails?.unregister()
    }

    fun getOoiDetails(ids: List<String>): LiveData<List<OoiDetailed>> {
        ooiDetails?.also { source ->
            if (this.ids != null && this.ids == ids) {
                return source
            }
            // Reached only when the IDs differ, so the old loader is released before its
            // replacement is registered.
            source.unregister()
        }

        return OoiDetailedListLoader(ids, getApplication())
            .also { source ->
                source.register()
                // Stored together with the loader, so the next equality check refers to the IDs
                // this loader was built with.
                this.ids = ids

                ooiDetails = source
            }
    }

    /**
     * Does nothing until getOoiDetails has been called.
     */
    fun reload() {
        ooiDetails?.onUpdate()
    }

    class OoiDetailedListLoader(
        private val ids: List<String>,
        application: Application,
    ) : BroadcastLiveData<List<OoiDetailed>>(application) {

        /**
         * A null result is posted as a null value.
         */
        override fun onUpdate() {
            val request = oax.contents().loadOois(ids)
            request.async { result ->
                postResult(result)
            }
        }

        @MainThread
        private fun postResult(result: List<OoiDetailed>?) {
            value = result
        }

    }

}

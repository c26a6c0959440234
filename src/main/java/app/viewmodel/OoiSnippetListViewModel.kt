/*
 * Creates a snippet pager from the OoiDataSource passed in the arguments under "ooi_data_source".
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.ooi.source.OoiDataSource
import app.livedata.PagerLiveData
import app.livedata.SnippetPager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class OoiSnippetListViewModel(application: Application) : BaseDetailViewModel<OoiSnippet>(application) {
    override fun createDataSource(arguments: Bundle?): PagerLiveData<OoiSnippet>? {
        val source = arguments?.getParcelable<OoiDataSource>("ooi_data_source")
        return if (source != null) SnippetPager(getApplication(), 50, source) else null
    }

    override fun shouldLoad(arguments: Bundle?): Boolean {
        // Reads the same key as createDataSource, so loading is requested exactly when a pager can
        // be created; without a source both report nothing to load.
        return arguments?.getParcelable<OoiDataSource>("ooi_data_source") != null
    }
}

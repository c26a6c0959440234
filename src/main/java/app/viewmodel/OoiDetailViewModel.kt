/*
 * Provides the detail base with a paged source of OoiDetailed items built from a parcelable
 * "ooi_data_source" argument. Both createDataSource and shouldLoad read the same key, so loading
 * goes ahead only when a source can be built.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.livedata.PagerLiveData
import app.livedata.PagerOoiLiveData
import app.ooi.source.OoiDataSource
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class OoiDetailViewModel(application: Application) : BaseDetailViewModel<OoiDetailed>(application) {

    override fun createDataSource(bundle: Bundle?): PagerLiveData<OoiDetailed>? {
        val dataSource = bundle?.getParcelable<OoiDataSource>("ooi_data_source") ?: return null

        return PagerOoiLiveData(
            getApplication(),
            10,
            dataSource,
        )
    }

    override fun shouldLoad(bundle: Bundle?): Boolean {
        return bundle?.getParcelable<OoiDataSource>("ooi_data_source") != null
    }
}

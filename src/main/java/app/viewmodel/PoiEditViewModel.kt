/*
 * Edits a Poi by building a changed copy of the repository's current value and handing it back as
 * a pending value; createRepository supplies the PoiLiveData used as that repository.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.OoiEditViewModel
import app.livedata.PoiLiveData
import com.zendelix.sdk.objects.ooi.verbose.Poi

class PoiEditViewModel(application: Application) : EditOoiViewModel<Poi, Poi.Builder>(application) {

    override fun createRepository(
        application: Application,
        ooiId: String?,
        savedState: Bundle?,
        args: Bundle?,
    ): OoiEditViewModel<Poi> {
        // the repository gets its own copy of the arguments
        return PoiLiveData(application, ooiId, Bundle().also { if (args != null) it.putAll(args) })
    }

    override fun applyBuilder(block: (Poi.Builder, Poi) -> Unit) {
        // The edit runs on a value that the repository delivers through observeForeverOnce, not on
        // a field read here.
        repository.observeForeverOnce { applyEdit(block, it) }
    }

    private fun applyEdit(block: (Poi.Builder, Poi) -> Unit, poi: Poi?) {
        // A null poi leaves the pending value untouched.
        if (poi == null) {
            return
        }

        val builder = poi.newBuilder()

        block(builder, poi)

        // Hand the edited poi to the data source
        repository.setPendingValue(builder.build())
    }

}

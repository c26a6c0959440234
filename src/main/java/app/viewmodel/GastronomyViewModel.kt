/*
 * Ties the generic OOI edit view model to gastronomy objects. An edit waits once for the current
 * gastronomy, copies it into a builder, lets the caller change the builder, and stores the built
 * result as the repository's pending value; a null gastronomy leaves nothing pending.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.GastronomyLiveData
import app.livedata.OoiEditViewModel
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy

class GastronomyViewModel(application: Application) :
    EditOoiViewModel<Gastronomy, Gastronomy.Builder>(application) {

    override fun applyBuilder(block: (Gastronomy.Builder, Gastronomy) -> Unit) {
        repository.observeForeverOnce { gastronomy: Gastronomy? ->
            gastronomy?.let {
                val builder = gastronomy.newBuilder()
                block(builder, gastronomy)
                repository.setPendingValue(builder.build())
            }
        }
    }

    override fun createRepository(
        application: Application,
        gastronomyId: String?,
        savedInstanceState: Bundle?,
        extras: Bundle?
    ): OoiEditViewModel<Gastronomy> {
        // Copies extras into a new Bundle, so null extras give an empty one.
        return GastronomyLiveData(application, gastronomyId, Bundle().apply { if (extras != null) putAll(extras) })
    }
}

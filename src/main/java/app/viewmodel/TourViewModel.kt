/*
 * Edits a tour through a TourDetailViewModel repository in the same way as FacilityViewModel,
 * staging the builder result as a pending value once the repository delivers a tour. It also
 * overrides applyUpdate to turn tour sync on for a tour that has it off.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.allowTourSync
import app.extensions.isTourSyncAllowed
import app.extensions.observeForeverOnce
import app.livedata.OoiEditViewModel
import app.livedata.TourDetailViewModel
import com.zendelix.sdk.objects.ooi.verbose.Tour

class TourViewModel(application: Application) : EditOoiViewModel<Tour, Tour.Builder>(application) {

    override fun createRepository(application: Application, ooiId: String?, intentArgs: Bundle?, savedArgs: Bundle?): OoiEditViewModel<Tour> {
        return TourDetailViewModel(application, ooiId, savedArgs)
    }

    override fun applyUpdate(current: Tour): Tour? {
        // Returns null when sync is already allowed. Otherwise it returns a copy with
        // allowTourSync(true), so a tour with sync off yields a new tour with sync on.
        return if (!current.isTourSyncAllowed) current.newBuilder().allowTourSync(true).build() else null
    }

    override fun applyBuilder(block: (Tour.Builder, Tour) -> Unit) {
        repository.observeForeverOnce { tour -> applyEdit(block, this, tour) }
    }

    private fun applyEdit(block: (Tour.Builder, Tour) -> Unit,
                          viewModel: TourViewModel,
                          tour: Tour?) {
        // A null tour drops the edit, and nothing is staged.
        if (tour == null) return

        val builder = tour.newBuilder()
        block(builder, tour)

        viewModel.repository.setPendingValue(builder.build())
    }

}

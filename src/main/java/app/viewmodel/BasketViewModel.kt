/*
 * Edits a Basket. applyBuilder waits once for the repository's current basket, copies it into a
 * builder and runs the caller's changes with the original as argument. It then stores the built
 * basket as the repository's pending value.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.BasketDetailViewModel
import app.livedata.OoiEditViewModel
import com.zendelix.sdk.objects.ooi.verbose.Basket

class BasketViewModel(application: Application) : EditOoiViewModel<Basket, Basket.Builder>(application) {

    override fun applyBuilder(builder: Basket.Builder.(Basket) -> Unit) {
        repository.observeForeverOnce { original: Basket? ->
            original ?: return@observeForeverOnce
            val basketBuilder = original.newBuilder()
            builder(basketBuilder, original)
            repository.setPendingValue(basketBuilder.build())
        }
    }

    /**
     * Only id and savedState reach the detail repository; args is not passed on.
     */
    override fun createRepository(application: Application, id: String?, args: Bundle?, savedState: Bundle?): OoiEditViewModel<Basket> {
        return BasketDetailViewModel(application, id, savedState)
    }
}

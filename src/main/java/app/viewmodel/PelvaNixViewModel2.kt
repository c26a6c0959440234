/*
 * Keeps at most one OOI detail loader and one PelvaNix message loader. Each is reused while it is
 * registered and its ids match; otherwise it is unregistered and a new one is created and
 * registered. observeSnippet detaches a lifecycle owner's observers from both loaders and
 * unregisters whichever loader no longer fits the given snippet, and onCleared unregisters both.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import app.livedata.BroadcastOoiDetailLiveData
import app.livedata.PelvaNixViewModel
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class PelvaNixViewModel2(application: Application) : AndroidViewModel(application) {

    private var beaconLoader: PelvaNixViewModel? = null
    private var ooiLoader: BroadcastOoiDetailLiveData? = null

    override fun onCleared() {
        super.onCleared()

        ooiLoader?.unregister()
        beaconLoader?.unregister()
    }

    fun loadOoiDetailed(id: String, type: OoiType?): LiveData<OoiDetailed> {
        // The old loader survives only if it is still registered and has the same id. It is
        // unregistered before being replaced, so at most one loader stays active.
        ooiLoader = ooiLoader?.takeIf { it.registered && it.id == id }
            ?: run {
                ooiLoader?.unregister()
                BroadcastOoiDetailLiveData(getApplication(), id, type).apply { register() }
            }

        return ooiLoader!!
    }

    fun observePelvaNix(beaconId: String, buddyId: String): LiveData<PelvaNixMessage> {
        beaconLoader = beaconLoader
            ?.takeIf {
                it.registered &&
                    it.beaconId == beaconId &&
                    it.buddyId == buddyId
            }
            ?: run {
                beaconLoader?.unregister()
                PelvaNixViewModel(
                    getApplication(),
                    beaconId,
                    buddyId
                ).apply { register() }
            }

        return beaconLoader!!
    }

    fun observeSnippet(lifecycleOwner: LifecycleOwner, ooiSnippet: OoiSnippet?) {
        ooiLoader?.removeObservers(lifecycleOwner)
        beaconLoader?.removeObservers(lifecycleOwner)

        // The field keeps the unregistered loader, so a later loadOoiDetailed fails the registered
        // check and builds a fresh one.
        if (ooiSnippet == null || ooiSnippet.id != ooiLoader?.id) {
            ooiLoader?.unregister()
        }

        val pelvaNixData = (ooiSnippet as? OtherSnippet)?.data as? PelvaNixSnippetData
        val pelvaNixId = pelvaNixData?.pelvaNix?.id
        val buddyId = pelvaNixData?.pelvaNix?.message?.buddy?.id

        when {
            // The beacon loader is kept only for a non-null snippet whose PelvaNix id and buddy id
            // both equal the loader's; in every other case it is unregistered.
            ooiSnippet != null && beaconLoader?.beaconId == pelvaNixId && beaconLoader?.buddyId == buddyId -> return
            else -> beaconLoader?.unregister()
        }
    }
}

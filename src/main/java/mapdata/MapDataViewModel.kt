/*
 * Holds two pieces of state for subclasses to drive: a loading flag that starts as IDLE, and a
 * camera target event; subclasses write them through the protected fields, and observers see them
 * only as read-only LiveData.
 */
package mapdata

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.SingleLiveEvent
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox

/** Base of view models that load map data: a loading state and one-shot camera targets. */
abstract class MapDataViewModel(application: Application) : AndroidViewModel(application) {

    enum class LoadingState { IDLE, BUSY }

    /**
     * Either part may be null; nothing here requires one of them to be set.
     */
    class CameraTarget(private val boundingBox: BoundingBox?, private val location: ApiLocation?) {
        fun boundingBox(): BoundingBox? = boundingBox
        fun location(): ApiLocation? = location
    }

    protected val loadingStateData = MutableLiveData(LoadingState.IDLE)
    protected val cameraTargetData = SingleLiveEvent<CameraTarget>()

    fun loadingState(): LiveData<LoadingState> = loadingStateData

    fun cameraTarget(): LiveData<CameraTarget> = cameraTargetData
}

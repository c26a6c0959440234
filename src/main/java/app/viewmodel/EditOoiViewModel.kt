/*
 * Drives an editing screen for one detailed item: initialize creates and registers the subclass's
 * repository live data, edits reach it through applyBuilder or applyUpdate, and save or delete
 * finish by emitting a navigation event. initialize must run before the other members, onCleared
 * included, since most of them read the lateinit repositoryLiveData. MyMap membership is
 * reconciled in saveAndNavigate by comparing two flags.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.observeForeverOnce
import app.healthconnect.HealthConnectManager
import app.livedata.OoiEditViewModel
import app.livedata.SingleLiveEvent
import app.logging.Logger2
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.api.sync.BasketsRepository.Utils.BasketOp
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

abstract class EditOoiViewModel<T : OoiDetailed, V : OoiDetailedBuilder<V, T>>(application: Application) :
    AndroidViewModel(application) {

    lateinit var repositoryLiveData: OoiEditViewModel<T>
    val repository: OoiEditViewModel<T> get() = repositoryLiveData

    val detailed: LiveData<T> get() = repositoryLiveData

    private val navigationEvents = SingleLiveEvent<NavigationEvent>()
    val events: LiveData<NavigationEvent> get() = navigationEvents

    /**
     * Holds the user's choice; saveAndNavigate updates the MyMap basket only when this differs
     * from inMyMap.
     */
    var savesToMyMap = false
    /**
     * Holds membership as last known: read in initialize, then set again after a MyMap add or
     * remove completes.
     */
    private var inMyMap = false

    val isNew: Boolean
        get() = repositoryLiveData.isNew

    protected abstract fun createRepository(
        application: Application,
        activeOoiId: String?,
        intentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditViewModel<T>

    abstract fun applyBuilder(builder: (V, T) -> Unit)

    /** applyBuilder with the builder as receiver and the current data as argument. */
    fun update(block: V.(T) -> Unit) = applyBuilder { builder, data -> builder.block(data) }

    enum class NavigationEvent {
        CLOSE_SAVED,
        CLOSE_DELETED,
        CUSTOM_ACTION,
        EDIT_GEOMETRY,
        PREVIEW
    }

    fun initialize(
        activeOoiId: String?,
        intentArgs: Bundle?,
    ) {
        // Repeat calls are ignored, so the repository is created and registered at most once per
        // view model.
        if (this::repositoryLiveData.isInitialized) {
            return
        }

        // Nested bundle under the key initial_args, passed to createRepository along with the full
        // intent bundle; null when the key is absent.
        val initialArgs = intentArgs?.getBundle("initial_args")

        repositoryLiveData = createRepository(getApplication(), activeOoiId, intentArgs, initialArgs).also { it.register() }

        // Is contained in the Baskets and/or actively created => saves to MyMap
        inMyMap = RepositoryManager.instance(getApplication<Application>()).baskets
            .isContainedIn(BasketId.MY_MAP.localId, activeOoiId)

        // Example: a new item (null id) defaults to saving to MyMap, while an existing id that is
        // not in the MyMap basket starts as false.
        savesToMyMap = inMyMap || activeOoiId == null // nothing or new => default
    }

    override fun onCleared() {
        super.onCleared()
        repositoryLiveData.unregister()
    }

    open fun refresh() {
        repositoryLiveData.onUpdate()
    }

    val hasLocalChanges: Boolean
        get() = repositoryLiveData.hasNonNullValue()

    /**
     * A draft counts only when it has an id, no save is in progress, and the current value's
     * isValid is true; a null value fails the last check.
     */
    fun hasValidDraft(): Boolean {
        return repositoryLiveData.ooiId != null && !repositoryLiveData.isSaving && repositoryLiveData.value?.isValid == true
    }

    /**
     * Applies a data change to the current value of this repository.
     *
     * @param current the current instance
     * @return updated instance, or null to leave the current value unchanged
     */
    protected open fun applyUpdate(current: T): T? = null

    /**
     * Does nothing when there is no current value or when applyUpdate returns null, which the
     * default always does; a pending value is set only when a subclass overrides applyUpdate.
     */
    fun applyDetailedUpdate() {
        repositoryLiveData.value?.let { current ->
            applyUpdate(current)?.let { updated ->
                repositoryLiveData.setPendingValue(updated)
            }
        }
    }

    /**
     * The recently viewed entry is removed and a null pending value is set before submitChanges
     * runs, so the submit sees the cleared value.
     */
    fun delete() {
        // System baskets must not be deleted
        if (repositoryLiveData.activeType == Repository.Type.BASKETS && BasketId.asBasketId(repositoryLiveData.ooiId) != null) {
            Logger2.log("EditOoiViewModel", "Fatal, invalid code path, system baskets must not be deleted")
            return
        }

        val baskets = RepositoryManager.instance(getApplication<Application>()).baskets

        // Also remove from the recently viewed basket
        if (baskets.isContainedIn(BasketId.RECENTLY_VIEWED.localId, repositoryLiveData.ooiId)) {
            // async(null) passes null as the callback, so the close below does not wait for this
            // removal.
            baskets.updateItems(BasketId.RECENTLY_VIEWED.localId, BasketOp.REMOVE, repositoryLiveData.ooiId)
                .async(null)
        }

        repositoryLiveData.setPendingValue(null)

        // New items emit CLOSE_DELETED only after the submit completes; existing ones close at
        // once. save runs nothing, and so never calls back, when there is nothing to submit (a new
        // item never created), so such an item closes at once too.
        if (isNew && repositoryLiveData.submitChanges()) {
            repositoryLiveData.save {
                navigationEvents.value = NavigationEvent.CLOSE_DELETED
            }
        }
        else {
            navigationEvents.value = NavigationEvent.CLOSE_DELETED
        }

        // Delete from HC regardless
        repositoryLiveData.ooiId?.let { ooiId ->
            HealthConnectManager.getInstance(getApplication()).delete(ooiId)
        }
    }

    /**
     * forceEvent replaces navigationEvent only when deciding closeSaved; the emitted event is
     * always navigationEvent. Example: PREVIEW with forceEvent CLOSE_SAVED saves with closeSaved
     * true but still emits PREVIEW.
     */
    fun saveAndNavigate(navigationEvent: NavigationEvent, forceEvent: Boolean? = null) {
        // Runs first so that any subclass update is already in the pending value before the save
        // or sync.
        applyDetailedUpdate()
        val closeSaved = (forceEvent ?: navigationEvent) == NavigationEvent.CLOSE_SAVED

        if (isNew) {
            repositoryLiveData.save(closeSaved) {
                navigationEvents.value = navigationEvent
            }
        }
        else {
            if (closeSaved) {
                RepositoryManager.instance(getApplication<Application>()).requestSync(repositoryLiveData.activeType)
            }
            navigationEvents.value = navigationEvent
        }

        // Save to MyMap in case of change, POIs and Tours only
        if (inMyMap != savesToMyMap) {
            detailed.value?.let { value ->
                if (value.type in supportedTypes) {
                    // Captured now so the async callback acts on the choice made at save time,
                    // even if savesToMyMap changes before the callback runs.
                    val saveToMyMap = savesToMyMap

                    RepositoryManager.instance(getApplication<Application>()).baskets.updateItems(
                        BasketId.MY_MAP.localId,
                        if (saveToMyMap) BasketOp.ADD else BasketOp.REMOVE,
                        value.id
                    ).async {
                        if (saveToMyMap) {
                            RepositoryManager.instance(getApplication<Application>()).myMap.addOoi(value)
                                .async {
                                    // inMyMap changes only after the MyMap write completes, so a
                                    // save made before then still sees the old value and repeats
                                    // the basket operation.
                                    inMyMap = true
                                }
                        }
                        else {
                            RepositoryManager.instance(getApplication<Application>()).myMap.removeOoi(value)
                                .async {
                                    inMyMap = false
                                }
                        }

                        // Sync for both the edited type and MY_MAP is requested right after the
                        // basket update, not after the MyMap add or remove finishes.
                        RepositoryManager.instance(getApplication<Application>())
                            .requestSync(repositoryLiveData.activeType, Repository.Type.MY_MAP)
                    }
                }
            }
        }
    }

    /**
     * callback runs only if newImageFromUri returns an image; a null result is dropped without
     * notice.
     */
    fun resolveImage(uri: String, callback: (Image) -> Unit) {
        repositoryLiveData.observeForeverOnce {
            repositoryLiveData.newImageFromUri(uri)?.let(callback)
        }
    }

    fun addImage(image: Image) {
        repositoryLiveData.observeForeverOnce {
            repositoryLiveData.addImage(image)
        }
    }

    fun removeImage(image: Image) {
        repositoryLiveData.observeForeverOnce {
            repositoryLiveData.removeImage(image)
        }
    }

    fun setCoverImage(image: Image) {
        repositoryLiveData.observeForeverOnce {
            repositoryLiveData.setCoverImage(image)
        }
    }

    companion object {

        /**
         * Only POIs and tours take part in the MyMap update in saveAndNavigate; other types skip
         * it.
         */
        val supportedTypes = setOf(OoiType.POI, OoiType.TOUR)
    }
}

/*
 * Backs a condition edit screen. It lazily creates and registers two category-tree sources and one
 * detail source, and onCleared unregisters whichever of them exist. Edits go through applyBuilder,
 * which copies the repository's current Condition into a builder, lets the caller change it and
 * stores the result as a pending value. createRepository supplies a ConditionsLoader seeded with
 * an inspection-day timestamp.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import app.extensions.observeForeverOnce
import app.livedata.BroadcastOoiDetailLiveData
import app.livedata.CategoryTreeType
import app.livedata.ConditionsLoader
import app.livedata.OoiEditViewModel
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils

class ConditionEditViewModel(application: Application) :
    EditOoiViewModel<Condition, Condition.Builder>(application) {

    private var ooiSource: BroadcastOoiDetailLiveData? = null
    private var routingTreeSource: CategoryTreeType? = null
    private var conditionTreeSource: CategoryTreeType? = null

    override fun refresh() {
        super.refresh()

        // Does nothing until getOoi has created the detail source.
        ooiSource?.onUpdate()
    }

    fun getRoutingTree(): LiveData<CategoryTree> {
        // Each getter creates its source once and registers it before caching it, so later calls
        // return the same registered instance.
        routingTreeSource?.let { return it }

        return CategoryTreeType(
            getApplication(),
            CategoryTreeType.CategoryTreeTypeValues.ROUTING_TOUR_TREE
        ).also {
            it.register()
            routingTreeSource = it
        }
    }

    fun getConditionTree(): LiveData<CategoryTree> {
        conditionTreeSource?.let { return it }

        return CategoryTreeType(
            getApplication(),
            CategoryTreeType.CategoryTreeTypeValues.CONDITION_TREE,
            false
        ).also {
            it.register()
            conditionTreeSource = it
        }
    }

    fun getOoi(parentId: String): LiveData<OoiDetailed> {
        // The first parentId wins: later calls return the cached source whatever id they pass.
        ooiSource?.let { return it }

        return BroadcastOoiDetailLiveData(getApplication(), parentId).also {
            it.register()
            ooiSource = it
        }
    }

    override fun onCleared() {
        super.onCleared()

        ooiSource?.unregister()
        routingTreeSource?.unregister()
        conditionTreeSource?.unregister()
    }

    override fun createRepository(
        application: Application,
        ooiId: String?,
        args: Bundle?,
        extras: Bundle?
    ): OoiEditViewModel<Condition> {
        val data = Bundle().apply {
            // Extras are copied after this key, so an extras value for dayOfInspection replaces
            // the current timestamp.
            putString("dayOfInspection", TimestampUtils.iso8601Timestamp())
            extras?.let {
                putAll(it)
            }
        }
        return ConditionsLoader(application, ooiId, data)
    }

    override fun applyBuilder(block: (Condition.Builder, Condition) -> Unit) {
        // A null condition skips block, so no pending value is set until the repository holds a
        // Condition.
        repository.observeForeverOnce { condition ->
            if (condition == null) {
                return@observeForeverOnce
            }

            val builder = condition.newBuilder()
            block(builder, condition)
            repository.setPendingValue(builder.build())
        }
    }
}

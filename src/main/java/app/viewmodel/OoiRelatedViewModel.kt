/*
 * Serves a detail screen in two ways. It pages items from an OoiDataSource passed in the
 * arguments. Through getRelated, it also provides one merged list of a parent's comments,
 * conditions and tasks. getRelated builds a reloading source for each requested kind, or an empty
 * placeholder for kinds not asked for, and combines them in a CompositeLiveData that re-merges
 * whenever any source emits. The latest composite is cached with its parent id and kept registered
 * until it is replaced or the ViewModel is cleared.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.PagerLiveData
import app.livedata.PagerOoiLiveData
import app.ooi.source.OoiDataSource
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task

/**
 * A [BaseDetailViewModel] which loads related items combined with a PagerLiveData.
 *
 * @see getRelated
 */
class OoiRelatedViewModel(application: Application) : BaseDetailViewModel<OoiDetailed>(application) {

    /**
     * Holds the parent id and the registered composite built for it. It is null until getRelated
     * first runs and again after onCleared.
     */
    private var cachedRelated: Pair<String, BroadcastLiveData<List<OoiDetailed>>>? = null

    /**
     * Returns one list of comments, conditions and tasks for parentId, newest first, and keeps it
     * registered until a call for another parent id replaces it or the ViewModel is cleared.
     */
    fun getRelated(
        parentId: String,
        relatedTypes: Set<RelatedQuery.Type>
    ): LiveData<List<OoiDetailed>> {
        // Re-use an old cached live data
        cachedRelated?.let { relatedTypesAndLiveData ->
            if (relatedTypesAndLiveData.first == parentId) {
                // Only the parent id is compared. A later call with the same id but other
                // relatedTypes gets the list built for the first set.
                return relatedTypesAndLiveData.second
            } else {
                // The replaced composite is unregistered before the new one is built, so only the
                // cached composite stays registered.
                relatedTypesAndLiveData.second.unregister()
            }
        }

        // No requested types means all types
        val types = relatedTypes.toMutableSet()
        if (types.isEmpty()) {
            types.addAll(RelatedQuery.Type.values())
        }

        val commentsLiveData = if (types.contains(RelatedQuery.Type.COMMENTS) || types.contains(RelatedQuery.Type.REVIEWS) || types.contains(
                RelatedQuery.Type.QUESTIONS
            ) || types.contains(RelatedQuery.Type.COMMUNITY_IMAGES)
        ) {
            // A label filter applies only when the set holds exactly one type: {REVIEWS} gives
            // REVIEW and {QUESTIONS} gives QUESTION. Any other set, such as {REVIEWS, QUESTIONS}
            // or {COMMUNITY_IMAGES}, loads all of the parent's comments unfiltered.
            val label = if (types.size == 1 && types.contains(RelatedQuery.Type.REVIEWS))
                Label.REVIEW
            else
                if (types.size == 1 && types.contains(RelatedQuery.Type.QUESTIONS))
                    Label.QUESTION
                else
                    null

            loadComments(parentId, label)
        } else {
            // Placeholders start at an empty list because each merge callback skips while any
            // source is null. With a null placeholder, the composite would never emit.
            MutableLiveData<List<Comment>>().apply { value = emptyList() }
        }
        val conditionsLiveData = if (types.contains(RelatedQuery.Type.CONDITIONS)) {
            loadConditions(parentId)
        } else {
            MutableLiveData<List<Condition>>().apply { value = emptyList() }
        }
        val tasksLiveData = if (types.contains(RelatedQuery.Type.TASKS)) {
            loadTasks(parentId)
        } else {
            MutableLiveData<List<Task>>().apply { value = emptyList() }
        }

        return CompositeLiveData<List<OoiDetailed>>(getApplication()).apply {
            // Each callback merges only once all three sources hold non-null values, then rebuilds
            // the whole list from their current values. Example: until comments and conditions
            // have loaded, a tasks result sets nothing.
            addSource(commentsLiveData) { comments ->
                val conditions = conditionsLiveData.value ?: return@addSource
                val tasks = tasksLiveData.value ?: return@addSource

                value = mergeItems(comments ?: return@addSource, conditions, tasks)
            }
            addSource(conditionsLiveData) { conditions ->
                val comments = commentsLiveData.value ?: return@addSource
                val tasks = tasksLiveData.value ?: return@addSource

                value = mergeItems(comments, conditions ?: return@addSource, tasks)
            }
            addSource(tasksLiveData) { tasks ->
                val comments = commentsLiveData.value ?: return@addSource
                val conditions = conditionsLiveData.value ?: return@addSource

                value = mergeItems(comments, conditions, tasks ?: return@addSource)
            }
        }.also {
            // The composite is registered before caching, so onCleared and the next getRelated for
            // another id can always unregister the cached entry.
            it.register()
            cachedRelated = parentId to it
        }
    }

    override fun onCleared() {
        cachedRelated?.second?.unregister()
        cachedRelated = null
        super.onCleared()
    }

    private fun mergeItems(
        comments: List<Comment>, conditions: List<Condition>, tasks: List<Task>
    ): List<OoiDetailed> {
        // Items are concatenated as comments, conditions, tasks and sorted newest first by
        // lastModifiedAt. The sort is stable, so ties keep that order, and items without a
        // timestamp go last. Every element must be an OoiDetailed, or the comparator's cast
        // throws.
        return ArrayList<Any>().apply {
            addAll(comments)
            addAll(conditions)
            addAll(tasks)
        }
            .sortedWith(LastModifiedComparator()) as List<OoiDetailed>
    }

    private fun loadComments(parentId: String, label: Label?): LiveData<List<Comment>> {
        val repositoryType = Repository.Type.COMMENTS
        // The source gets the two sync-manager reset actions plus this repository's create, update
        // and delete broadcasts, each built with "*". loadConditions and loadTasks build the same
        // set for their own types, so a change here belongs in all three.
        val intentFilter1 = Repository.Broadcast.createCreateIntentFilterFor(repositoryType, "*")
        val intentFilter2 = Repository.Broadcast.createUpdateIntentFilterFor(repositoryType, "*")
        val intentFilter3 = Repository.Broadcast.createDeleteIntentFilterFor(repositoryType, "*")
        return CommentsLiveData(
            parentId,
            this,
            label,
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                intentFilter1,
                intentFilter2,
                intentFilter3
            )
        )
    }

    private fun loadConditions(parentId: String): LiveData<List<Condition>> {
        val repositoryType = Repository.Type.CONDITIONS
        val intentFilter1 = Repository.Broadcast.createCreateIntentFilterFor(repositoryType, "*")
        val intentFilter2 = Repository.Broadcast.createUpdateIntentFilterFor(repositoryType, "*")
        val intentFilter3 = Repository.Broadcast.createDeleteIntentFilterFor(repositoryType, "*")
        return ConditionsLiveData(
            parentId,
            this,
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                intentFilter1,
                intentFilter2,
                intentFilter3
            )
        )
    }

    private fun loadTasks(parentId: String): LiveData<List<Task>> {
        val repositoryType = Repository.Type.TASKS
        val intentFilter1 = Repository.Broadcast.createCreateIntentFilterFor(repositoryType, "*")
        val intentFilter2 = Repository.Broadcast.createUpdateIntentFilterFor(repositoryType, "*")
        val intentFilter3 = Repository.Broadcast.createDeleteIntentFilterFor(repositoryType, "*")
        return TasksLiveData(
            parentId, this, getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                intentFilter1,
                intentFilter2,
                intentFilter3
            )
        )
    }

    /**
     * Loading is wanted only when the bundle carries an OoiDataSource under ooi_data_source.
     */
    override fun shouldLoad(bundle: Bundle?) = bundle?.getParcelable<OoiDataSource>("ooi_data_source") != null

    override fun createDataSource(bundle: Bundle?): PagerLiveData<OoiDetailed>? {
        // A null bundle or a missing data source yields no pager, and
        // force_refresh_on_initial_load defaults to false.
        bundle ?: return null
        val ooiDataSource = bundle.getParcelable<OoiDataSource>("ooi_data_source") ?: return null
        val forceRefreshOnInitialLoad = bundle.getBoolean("force_refresh_on_initial_load", false)

        return PagerOoiLiveData(
            getApplication(),
            10,
            ooiDataSource,
            forceRefreshOnInitialLoad,
        )
    }
}

/*
 * Publishes a parent's comments as this LiveData's value, reloading them each time onUpdate runs.
 * onUpdate starts an asynchronous repository load, and onCommentsLoaded turns its nullable result
 * into a non-null list, filtered by label when one is set.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment

/**
 * Reloads the comments of parentId whenever onUpdate runs, optionally keeping only those that
 * carry label.
 */
class CommentsLiveData(
    private val parentId: String,
    private val viewModel: OoiRelatedViewModel,
    private val label: Label?,
    application: Application,
    filters: Array<IntentFilter>
) : BroadcastLiveData<List<Comment>>(application, filters) {

    /**
     * The query is limited to parentId and to the sync states in the filtered list, which holds
     * only NEW. The result arrives later in the async callback.
     */
    override fun onUpdate() {
        RepositoryManager.instance(viewModel.getApplication<Application>())
            .comments
            .loadComments(
                CommentsRepositoryQuery.builder()
                    .parentId(parentId)
                    .syncStates(
                        SyncObject.State.values().filter { it == SyncObject.State.NEW }
                    )
                    .build()
            )
            .async { comments ->
                onCommentsLoaded(label, comments)
            }
    }

    /**
     * A null label keeps every comment, and a null result always becomes an empty list. Example:
     * label REVIEW with comments [a tagged REVIEW, b tagged QUESTION] publishes [a].
     */
    private fun onCommentsLoaded(label: Label?, comments: List<Comment>?) {
        value =
            when {
                label == null -> {
                    comments ?: emptyList()
                }
                comments != null -> {
                    comments.filter { comment ->
                        comment.hasLabel(label)
                    }
                }
                else -> {
                    emptyList()
                }
            }
    }
}

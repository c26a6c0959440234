/*
 * Edits a comment through the generic edit view model. The repository is a CommentLoader built
 * from the id and saved arguments. Edits are applied by rebuilding the current comment with the
 * caller's block and passing the result to the repository as a pending value.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.CommentLoader
import app.livedata.OoiEditViewModel
import com.zendelix.sdk.objects.ooi.verbose.Comment

class CommentViewModel(application: Application) :
    EditOoiViewModel<Comment, Comment.Builder>(application) {

    override fun createRepository(
        application: Application,
        id: String?,
        savedState: Bundle?,
        savedArgs: Bundle?
    ): OoiEditViewModel<Comment> {
        return CommentLoader(
            application,
            id,
            savedArgs
        )
    }

    override fun applyBuilder(block: (Comment.Builder, Comment) -> Unit) {
        // Acts only on the first value observed, and a null comment drops the edit without
        // changing anything.
        repository.observeForeverOnce { comment ->
            comment ?: return@observeForeverOnce

            comment
                .newBuilder()
                .apply {
                    block(this, comment)
                    repository.setPendingValue(build())
                }
        }
    }
}

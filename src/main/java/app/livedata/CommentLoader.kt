/*
 * An edit view model for one comment, backed by the comments repository with no foreign
 * repository. Edits are applied by rebuilding the comment through its builder.
 */
package app.livedata

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class CommentLoader(
    application: Application,
    ooiId: String?,
    arguments: Bundle?
) : OoiEditViewModel<Comment>(
    application = application,
    primaryRepository = RepositoryManager.instance(application).comments,
    foreignRepository = null,
    ooiId = ooiId,
    savedArgs = arguments
) {

    /**
     * Seeds a builder from data, runs the caller's block on it as receiver, and returns the newly
     * built comment.
     */
    override fun applyChanges(data: Comment, block: OoiDetailedBuilder<*, *>.() -> Unit): Comment {
        val builder = data.newBuilder()
        block(builder)
        return builder.build()
    }
}

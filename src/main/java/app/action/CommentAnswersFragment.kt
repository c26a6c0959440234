/*
 * Shows one comment above the items related to it. On first view creation it adds two child
 * CommentsFragment instances: one loads the comment by its id, the other loads the related items.
 * Both report back through onCommentsLoaded, which tells them apart by fragment tag. The first
 * result sets the create-answer button's label, visibility and click handler. Later results from
 * the related list decide whether to scroll to the bottom. Author, item and gallery callbacks from
 * the children go straight to OoiNavigation. Instances must come from newInstance, because
 * onCreate throws without the id argument.
 */
package app.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import app.comments.CommentsFragment
import app.extensions.isFragmentUsable
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.pages.EmptyStateBuilder
import app.map.features.PagerData
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

class CommentAnswersFragment : MapModuleFragment(), CommentsFragment.Listener, CommentsFragment.Callbacks {

    /**
     * Set in onCreate, which runs before onCreateView uses it to configure both children.
     */
    private lateinit var ooiId: String
    private var scrollContainer: NestedScrollView? = null
    private var createAnswerButton: Button? = null
    /**
     * Count from the previous related-list load. It stays null until the first load, so the first
     * load never triggers a scroll.
     */
    private var lastCommentCount: Int? = null
    /**
     * Stays true when the argument is missing; newInstance always writes it.
     */
    private var showCreateButton = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing id is a programming error, so it fails fast instead of loading with an empty
        // query.
        ooiId = arguments?.getString(ARG_OOI_ID)
            ?: throw IllegalArgumentException("Must not be started without ooiId argument")

        showCreateButton = arguments?.getBoolean(ARG_SHOW_CREATE_BUTTON) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_comment_answers_module, inflater, container)

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // Checking for the tag keeps the children from being added a second time when the view is
        // recreated, because the child fragment manager restores them under the same tags.
        if (isFragmentUsable && childFragmentManager.findFragmentByTag(TAG_COMMENT_FRAGMENT) == null) {
            val commentFragment = CommentsFragment.builder()
                .setOoiIds(listOf(ooiId))
                .setShowHeader(false)
                .setShowAddButton(false)
                .setShowLoadMore(false)
                .build()
            val commentsFragment = CommentsFragment.builder()
                .setRelated(ooiId, 2500)
                .setEmptyState(
                    EmptyStateBuilder.create()
                        .setIcon(R.drawable.comments_empty)
                        .setText(requireContext().getString(R.string.notice_no_comments))
                        .build()
                )
                .setShowHeader(false)
                .setShowFooter(false)
                .setShowAddButton(false)
                .setShowLoadMore(false)
                .build()

            // Both replacements go in one transaction, so the two lists appear together.
            // onCommentsLoaded depends on the two tags used here to route results.
            childFragmentManager
                .beginTransaction()
                .replace(R.id.comment_fragment_container, commentFragment, TAG_COMMENT_FRAGMENT)
                .replace(R.id.comments_fragment_container, commentsFragment, TAG_COMMENTS_FRAGMENT)
                .commit()
        }

        scrollContainer = holder.findView(R.id.scroll_container)
        // Hidden until the single comment has loaded, so the button never appears without a
        // comment to attach to.
        createAnswerButton = holder.findView<Button>(R.id.button_create_answer)?.apply {
            visibility = View.GONE
        }

        markInitialized(holder.root)

        return holder.root
    }

    override fun onCommentsLoaded(fragment: CommentsFragment, data: PagerData<OoiDetailed>?) {
        // If the result is empty or its first element is not a Comment, the button stays hidden.
        if (fragment.tag == TAG_COMMENT_FRAGMENT) {
            (data?.allElements?.firstOrNull() as? Comment)?.let { comment ->
                createAnswerButton?.apply {
                    // A comment carrying the question label gets the answer text; any other
                    // comment gets the comment text.
                    text = getString(if (comment.hasLabel(Label.QUESTION)) R.string.answerOn else R.string.commentOn)
                    visibility = if (showCreateButton) View.VISIBLE else View.GONE
                    setOnClickListener { onCommentAnswerClicked(comment, it) }
                }
            }
        } else if (fragment.tag == TAG_COMMENTS_FRAGMENT) {
            // Example: the first load of 3 items only stores 3. A later load of 4 scrolls down,
            // and another load of 4 does not. A null result changes nothing.
            data?.allElements?.size?.let { commentCount ->
                lastCommentCount?.let { lastCount ->
                    if (lastCount < commentCount) {
                        scrollContainer?.fullScroll(130)
                    }
                }

                // Stored even when the count shrinks, so later growth is measured from the newest
                // count.
                lastCommentCount = commentCount
            }
        }
    }

    private fun onCommentAnswerClicked(comment: Comment, view: View) {
        // Opens the answer editor only when a user is present; otherwise it sends the user to
        // login.
        MembershipGuards.observeUserPresent(this) { nonNull ->
            if (nonNull) {
                OoiNavigation.createCommentAnswer(this, comment)
            } else {
                OoiNavigation.showLogin(this)
            }
        }
    }

    override fun onAuthorClicked(
        commentsFragment: CommentsFragment,
        item: OoiDetailed,
        author: Author
    ) {
        OoiNavigation.showAuthor(this, author)
    }

    override fun onItemClicked(fragment: CommentsFragment, item: OoiDetailed) {
        OoiNavigation.createCommentAnswer(this, item)
    }

    override fun onItemEdit(fragment: CommentsFragment, item: OoiDetailed) {
        OoiNavigation.showCommentAnswers(this, item, showCreateButton)
    }

    override fun onItemShare(fragment: CommentsFragment, item: OoiDetailed) {
        OoiNavigation.showCommentOrTask(this, item)
    }

    override fun onItemAction(
        commentsFragment: CommentsFragment,
        item: OoiDetailed,
        position: Int
    ) {
        OoiNavigation.showImageGallery(
            this,
            item,
            position,
            commentsFragment.getSharedElements(item)
        )
    }

    companion object {
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_SHOW_CREATE_BUTTON = "show_create_button"
        private const val ARG_TITLE = "module_title"
        private const val ARG_TITLE_ID = "module_title_id"

        private const val TAG_COMMENT_FRAGMENT = "comment_fragment"
        private const val TAG_COMMENTS_FRAGMENT = "comments_fragment"

        @JvmStatic
        fun newInstance(
            title: String?,
            ooiId: String,
            showCreateButton: Boolean
        ): CommentAnswersFragment {
            val fragment = CommentAnswersFragment()
            // Writes either the given title or the fallback string id, never both. The id and
            // button flag are always written.
            fragment.arguments = Bundle().apply {
                if (title != null) {
                    putString(ARG_TITLE, title)
                } else {
                    putInt(ARG_TITLE_ID, R.string.details)
                }
                putBoolean(ARG_SHOW_CREATE_BUTTON, showCreateButton)
                putString(ARG_OOI_ID, ooiId)
            }
            return fragment
        }
    }

}

/*
 * Previews the questions attached to one related object. A single child CommentsFragment queries
 * that object's questions sorted by creation date, one item per page. Its load callback shows the
 * button that opens the full question list only when the server reports more than one question.
 * The create-question button opens the editor only when a user is present; otherwise it shows
 * login. reloadComments lets the host refresh the child on demand. Item and author callbacks go to
 * OoiNavigation, and onCreate throws unless the fragment was built by newInstance.
 */
package app.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.comments.CommentsFragment
import app.extensions.isFragmentUsable
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.pages.EmptyStateBuilder
import app.map.features.PagerData
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.CommentEditFragment
import com.zendelix.showcase.modules.CommentsAndTasksModuleFragment
import de.geomobile.tourinfo.R

class QuestionsPreviewFragment : BaseFragment(), CommentsFragment.Listener, CommentsFragment.Callbacks {

    private lateinit var relatedOoi: RelatedOoi
    private var showFurtherButton: Button? = null
    private var createQuestionButton: Button? = null
    private var showCreateButton = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or unreadable related object fails fast, since the query and both buttons need
        // it.
        relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, ARG_RELATED_OOI) }
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")

        // Defaults to true when absent, matching the field's initial value.
        showCreateButton = arguments?.getBoolean(ARG_SHOW_BUTTON) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_questions_and_answers_preview, inflater, container)

        // The child is added rather than replaced, so the tag check is what keeps a recreated view
        // from stacking a duplicate.
        if (isFragmentUsable && childFragmentManager.findFragmentByTag(TAG_COMMENTS_FRAGMENT) == null) {
            val emptyState = EmptyStateBuilder.create()
                .setText(requireContext().getString(R.string.contribution_firstQuestion_text))
                .setShowIcon(false)
                .build()

            val query = RelatedQuery.builder()
                .id(relatedOoi.id)
                .type(RelatedQuery.Type.QUESTIONS)
                .sortBy(RelatedQuery.SortBy.CREATED_AT)
                .build()

            val commentsBuilder = CommentsFragment.builder()
                .setQuery(query)
                .setEmptyState(emptyState)
                .setShowHeader(false)
                .setForceRefreshOnInitialLoad(arguments?.getBoolean(ARG_FORCE_REFRESH_ON_INITIAL_LOAD, false) ?: false)
                .setShowAddButton(false)
                .setPageSize(1)

            childFragmentManager
                .beginTransaction()
                .add(R.id.comments_fragment_container, commentsBuilder.build(), TAG_COMMENTS_FRAGMENT)
                .commit()
        }

        // Starts hidden; onCommentsLoaded reveals it once the total is known.
        showFurtherButton = holder.findView<Button>(R.id.button_show_further_questions)?.apply {
            visibility = View.GONE
            setOnClickListener { onShowFurtherClicked(it) }
        }

        createQuestionButton = holder.findView<Button>(R.id.button_create_question)?.apply {
            // When creation is allowed, the button keeps whatever visibility the layout gives it.
            if (!showCreateButton) {
                visibility = View.GONE
            }
            setOnClickListener { onCreateQuestionClicked(it) }
        }

        return holder.root
    }

    /**
     * Opens the full questions module with the same related object and create-button flag, so the
     * full list behaves like the preview.
     */
    private fun onShowFurtherClicked(view: View) {
        val fragment: CommentsAndTasksModuleFragment = CommentsAndTasksModuleFragment.FACTORY.newInstance(
            type = CommentsAndTasksModuleFragment.ModuleType.QUESTIONS,
            relatedOoi = relatedOoi,
            showCreateButton = showCreateButton
        )

        hostApi.startWithTransitions(fragment, null)
    }

    private fun onCreateQuestionClicked(view: View) {
        MembershipGuards.observeUserPresent(this) { nonNull ->
            if (nonNull) {
                hostApi.startWithTransitions(
                    CommentEditFragment.FACTORY.create(
                        null,
                        CommentEditFragment.ContributionType.QUESTION,
                        relatedOoi
                    ),
                    null
                )
            } else {
                OoiNavigation.showLogin(this)
            }
        }
    }

    fun reloadComments() {
        // Does nothing while detached or after state has been saved. It also does nothing if no
        // child with the tag is present or it is not a CommentsFragment.
        if (!isDetached && !isStateSaved) {
            (childFragmentManager.findFragmentByTag(TAG_COMMENTS_FRAGMENT) as? CommentsFragment)?.reload()
        }
    }

    override fun onCommentsLoaded(fragment: CommentsFragment, data: PagerData<OoiDetailed>?) {
        showFurtherButton?.let { button ->
            if ((data?.pager?.getTotalCount() ?: 0) > 1) {
                button.visibility = View.VISIBLE
            } else {
                button.visibility = View.GONE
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

        private const val ARG_RELATED_OOI = "relatedOoi"
        private const val ARG_SHOW_BUTTON = "show_create_button"
        private const val ARG_FORCE_REFRESH_ON_INITIAL_LOAD = "force_refresh_on_initial_load"

        private const val TAG_COMMENTS_FRAGMENT = "comments_fragment"

        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi,
            showCreateButton: Boolean,
            forceRefreshOnInitialLoad: Boolean
        ): QuestionsPreviewFragment {
            // All three arguments are always written, so the defaults in onCreate only apply to
            // bundles built some other way.
            val args = Bundle().apply {
                BundleUtils.put(this, ARG_RELATED_OOI, relatedOoi)
                putBoolean(ARG_SHOW_BUTTON, showCreateButton)
                putBoolean(ARG_FORCE_REFRESH_ON_INITIAL_LOAD, forceRefreshOnInitialLoad)
            }

            return QuestionsPreviewFragment().apply {
                arguments = args
            }
        }
    }

}

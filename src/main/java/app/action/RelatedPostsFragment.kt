/*
 * Shows the latest comments on one RelatedOoi by embedding a CommentsFragment in this fragment's
 * layout, plus buttons to open the full comment module and to create a post. onCreate reads the
 * required related object and the create-button flag from the arguments. onCreateView adds the
 * child once under the tag "posts_fragment" and wires the buttons. The child calls back through
 * the Listener and Callbacks interfaces: onCommentsLoaded decides whether the "show further"
 * button appears, and the item callbacks route to OoiNavigation. refreshPosts finds the child by
 * the same tag to reload it.
 */
package app.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.isGone
import androidx.fragment.app.commit
import app.comments.CommentsFragment
import app.extensions.isFragmentUsable
import app.map.features.PagerData
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.pages.EmptyStateBuilder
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

/**
 * Shows the posts (comments) related to one [RelatedOoi].
 */
class RelatedPostsFragment : BaseFragment(), CommentsFragment.Listener, CommentsFragment.Callbacks {

    private lateinit var relatedOoi: RelatedOoi

    private var showCreateButton = true

    private var showFurtherButton: Button? = null

    private var createPostButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle and a missing entry both throw here, so the lateinit relatedOoi is
        // always set once onCreate returns.
        val ooi = arguments?.let { BundleUtils.getRelatedOoi(it, PARAM_RELATED_OOI) }
                ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")

        relatedOoi = ooi

        // Bundle.getBoolean returns false for a missing key, so the default of true applies only
        // when there are no arguments at all.
        showCreateButton = arguments?.getBoolean(PARAM_SHOW_CREATE_BUTTON) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val holder = LayoutHolder.inflate(R.layout.fragments_post, inflater, container)

        // Show a list of the latest posts
        if (isFragmentUsable && childFragmentManager.findFragmentByTag("posts_fragment") == null) {

            val emptyState = EmptyStateBuilder.builder()
                    .text(requireContext().getString(R.string.socialgroups_first_post_text))
                    .showIcon(false)
                    .build()

            // The page size of 2 matches the threshold in onCommentsLoaded. The child's header and
            // add button are turned off, since this layout supplies its own create button.
            val commentsFragment = CommentsFragment.builder()
                    .setQuery(
                            RelatedQuery.builder()
                                    .id(relatedOoi.id)
                                    .type(RelatedQuery.Type.COMMENTS)
                                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                                    .build()
                    )
                    .setEmptyState(emptyState)
                    .setShowAddButton(false)
                    .setForceRefreshOnInitialLoad(arguments?.getBoolean(PARAM_FORCE_REFRESH, false) ?: false)
                    .setShowHeader(false)
                    .setPageSize(2)
                    .build()

            childFragmentManager.commit {
                add(R.id.comments_fragment_container, commentsFragment, "posts_fragment")
            }
        }

        showFurtherButton = holder.findView(R.id.button_show_further_posts)
        // The button stays hidden until onCommentsLoaded reports more comments than the two shown
        // here.
        showFurtherButton?.isGone = true
        showFurtherButton?.setOnClickListener { onShowFurtherClicked(it) }

        createPostButton = holder.findView<Button>(R.id.button_create_post)
        // The create button is hidden only when the flag is false; otherwise it keeps the layout's
        // visibility.
        if (!showCreateButton && createPostButton != null) {
            createPostButton?.isGone = true
        }
        createPostButton?.setOnClickListener { onCreatePostClicked(it) }

        return holder.root
    }

    override fun onCommentsLoaded(fragment: CommentsFragment, data: PagerData<OoiDetailed>?) {
        // With a total of 5 the button is shown; with a total of 2, or with no data or pager, it
        // stays hidden.
        showFurtherButton?.isGone = (data?.pager?.getTotalCount() ?: 0) <= 2
    }

    private fun onShowFurtherClicked(v: View) {
        // The create-button flag is passed on, so the full comment module shows the same create
        // option as this preview.
        hostApi.startWithTransitions(
                CommentsAndTasksModuleFragment.newInstance(CommentsAndTasksModuleFragment.ModuleType.COMMENTS, relatedOoi, showCreateButton),
                null
        )
    }

    private fun onCreatePostClicked(v: View) {
        // A logged-in user gets the editor for a new post about relatedOoi with no existing
        // comment to edit; anyone else is sent to login.
        MembershipGuards.observeUserPresent(this) { loggedIn ->
            if (loggedIn) {
                hostApi.startWithTransitions(
                        CommentEditFragment.create(null, CommentEditFragment.ContributionType.POST, relatedOoi),
                        null
                )
            } else {
                OoiNavigation.showLogin(this)
            }
        }
    }

    override fun onAuthorClicked(commentsFragment: CommentsFragment, comment: OoiDetailed, author: Author) {
        OoiNavigation.showAuthor(this, author)
    }

    override fun onItemClicked(fragment: CommentsFragment, comment: OoiDetailed) {
        OoiNavigation.createCommentAnswer(this, comment)
    }

    override fun onItemEdit(fragment: CommentsFragment, comment: OoiDetailed) {
        OoiNavigation.showCommentAnswers(this, comment, showCreateButton)
    }

    override fun onItemShare(fragment: CommentsFragment, comment: OoiDetailed) {
        OoiNavigation.showCommentOrTask(this, comment)
    }

    override fun onItemAction(commentsFragment: CommentsFragment, comment: OoiDetailed, position: Int) {
        OoiNavigation.showImageGallery(this, comment, position, commentsFragment.getSharedElements(comment))
    }

    /**
     * Reloads the posts.
     */
    fun refreshPosts() {
        // Returns early when the fragment is not usable.
        if (!isFragmentUsable) return

        // The safe cast yields null when no child with this tag exists yet, which makes the reload
        // a no-op.
        val fragment = childFragmentManager.findFragmentByTag("posts_fragment") as? CommentsFragment
        fragment?.reload()
    }

    companion object FACTORY {

        private const val PARAM_RELATED_OOI = "relatedOoi"
        private const val PARAM_SHOW_CREATE_BUTTON = "show_create_button"
        private const val PARAM_FORCE_REFRESH = "force_refresh_on_initial_load"

        @JvmStatic
        fun newInstance(relatedOoi: RelatedOoi, showCreateButton: Boolean, forceRefresh: Boolean): RelatedPostsFragment {
            val bundle = Bundle()
            // The related object is stored with BundleUtils under the same key that onCreate reads
            // back with getRelatedOoi.
            BundleUtils.put(bundle, PARAM_RELATED_OOI, relatedOoi)
            bundle.putBoolean(PARAM_SHOW_CREATE_BUTTON, showCreateButton)
            bundle.putBoolean(PARAM_FORCE_REFRESH, forceRefresh)
            val fragment = RelatedPostsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}

/*
 * Shows one list of contributions tied to a related object inside a map module, picked by
 * ModuleType, and hosts a CommentsFragment child that loads them through a RelatedQuery sorted by
 * creation time. Factory methods pack the type, the related object and two flags into the
 * arguments bundle, and onCreate unpacks them and fails fast when a required value is missing.
 * When creating is allowed, onActivityCreated watches the user and, for reviews, the user's
 * assessment to reveal the add button and rating stars. A tap on the add button opens an editor or
 * the login, or for tasks opens a speed dial whose choice comes back as a local broadcast received
 * only between onStart and onStop.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.SpeedDialFragment
import com.zendelix.showcase.framework.views.RatingView
import app.comments.CommentsFragment
import de.geomobile.tourinfo.R
import app.extensions.isFragmentUsable
import app.extensions.toRelatedOoi
import app.ui.IconImageProvider
import app.view.inflate.LayoutHolder
import app.menu.OoiNavigation
import app.pages.EmptyStateBuilder
import app.image.ImageViewHelper
import app.viewmodel.AssessmentViewModel
import app.viewmodel.UserProfileViewModel

/**
 * A [MapModuleFragment] that lists the reviews, questions, tasks, comments or posts
 * related to a [RelatedOoi].
 */
class CommentsAndTasksModuleFragment : MapModuleFragment(), CommentsFragment.Listener,
    IconImageProvider.ImageUrlListener {

    private lateinit var viewModel: UserProfileViewModel
    private lateinit var ooiAssessmentViewModel: AssessmentViewModel

    private lateinit var relatedOoi: RelatedOoi
    private lateinit var type: ModuleType

    /**
     * Read from the arguments in onCreate; when false, the user and assessment are never observed,
     * so the add button stays hidden and the rating row is not shown.
     */
    private var showCreateButton: Boolean = true

    /**
     * Set by the user observer; while null, the add button and the rating stars open the login
     * instead of an editor.
     */
    private var user: User? = null
    /**
     * Last assessment from the view model; onRatingChanged ignores taps while it is null, and a
     * non-null ooiId hides the add button.
     */
    private var assessment: AssessmentViewModel.Assessment? = null
    /**
     * Created in onCreate and registered only while the fragment is started, so speed dial choices
     * are acted upon only between onStart and onStop.
     */
    private var menuListener: SpeedDialFragment.SpeedDialItemReceiver? = null

    private var fabView: View? = null
    /**
     * Looked up only for reviews with creating allowed; otherwise it stays null and sharedElements
     * returns an empty list.
     */
    private var ratingView: RatingView? = null

    enum class ModuleType {
        REVIEWS,
        QUESTIONS,
        TASKS,
        COMMENTS,
        POSTS
    }

    companion object FACTORY {

        @JvmStatic
        fun createForSnippet(type: ModuleType, ooiSnippet: OoiSnippet): CommentsAndTasksModuleFragment =
            newInstanceForSnippet(type, ooiSnippet)

        @JvmStatic
        fun newInstanceForSnippet(
            type: ModuleType,
            ooiSnippet: OoiSnippet,
            forceRefresh: Boolean = false,
        ): CommentsAndTasksModuleFragment {
            // Creating content is only offered when the user has access to premium content
            val showCreateButton = ooiSnippet.meta.premium?.isUserAccess ?: true
            // A snippet without premium info shows the create button; premium info with
            // isUserAccess false yields false, which hides creating.
            return newInstance(type, ooiSnippet.toRelatedOoi(), showCreateButton, forceRefresh)
        }

        @JvmStatic
        fun newInstance(
            type: ModuleType,
            relatedOoi: RelatedOoi,
            showCreateButton: Boolean,
            forceRefreshOnInitialLoad: Boolean = false,
        ): CommentsAndTasksModuleFragment {
            // The arguments hold everything onCreate and onCreateView read, so the system can
            // recreate the fragment from its bundle alone; "type" and "relatedOoi" are required
            // there.
            val arguments = Bundle().apply {
                putSerializable("type", type)
                putInt("module_title_id", getTitleResId(type))
                BundleUtils.put(this, "relatedOoi", relatedOoi)
                putBoolean("show_create_button", showCreateButton)
                putBoolean("force_refresh_on_initial_load", forceRefreshOnInitialLoad)
            }
            return CommentsAndTasksModuleFragment().apply { setArguments(arguments) }
        }

        /**
         * Reviews, questions and posts get a title and a text, while tasks and comments get only a
         * title; tasks and posts use their own images and the rest share comments_empty.
         */
        fun createEmptyView(context: Context, type: ModuleType): EmptyStateBuilder {
            return when (type) {
                ModuleType.REVIEWS -> EmptyStateBuilder.builder()
                    .image(R.drawable.comments_empty)
                    .title(context.getString(R.string.comments_firstReviewTitle))
                    .text(context.getString(R.string.comments_firstReviewText))
                    .build()

                ModuleType.QUESTIONS -> EmptyStateBuilder.builder()
                    .image(R.drawable.comments_empty)
                    .title(context.getString(R.string.contribution_firstQuestion_title))
                    .text(context.getString(R.string.contribution_firstQuestion_text))
                    .build()

                ModuleType.TASKS -> EmptyStateBuilder.builder()
                    .image(R.drawable.tasks_empty)
                    .title(context.getString(R.string.task_no_content))
                    .build()

                ModuleType.COMMENTS -> EmptyStateBuilder.builder()
                    .image(R.drawable.comments_empty)
                    .title(context.getString(R.string.comment_create))
                    .build()

                ModuleType.POSTS -> EmptyStateBuilder.builder()
                    .image(R.drawable.ic_comment_200)
                    .title(context.getString(R.string.socialgroups_first_post_title))
                    .text(context.getString(R.string.socialgroups_first_post_text))
                    .build()
            }
        }

        fun getTitleResId(type: ModuleType): Int {
            return when (type) {
                ModuleType.REVIEWS -> R.string.contribution_reviews
                ModuleType.QUESTIONS -> R.string.contribution_questions
                ModuleType.TASKS -> R.string.tasks_and_inspections
                ModuleType.COMMENTS -> R.string.comments
                ModuleType.POSTS -> R.string.groups_posts_title
            }
        }
    }

    /**
     * With no user, every type goes to the login; with a user, COMMENTS and POSTS do nothing here.
     * The TASKS choice does not return to this method but arrives later at menuListener.
     */
    private fun onAddClicked(@Suppress("UNUSED_PARAMETER") view: View?) {
        if (user != null) {
            when (type) {
                ModuleType.REVIEWS -> hostApi.startWithTransitions(
                    CommentEditFragment.create(null, CommentEditFragment.ContributionType.REVIEW, relatedOoi),
                    sharedElements(),
                )
                ModuleType.QUESTIONS -> hostApi.startWithTransitions(
                    CommentEditFragment.create(null, CommentEditFragment.ContributionType.QUESTION, relatedOoi),
                    sharedElements(),
                )
                ModuleType.TASKS -> showDialog(
                    SpeedDialFragment.newInstance(menuResource = R.menu.new_task_menu),
                    SpeedDialFragment::class.java.name,
                )
                else -> { /* NO-OP */ }
            }
        } else {
            OoiNavigation.showLogin(this)
        }
    }

    /**
     * The stars only open the review editor: the chosen rating goes to CommentEditFragment with
     * the assessment's ooiId, which may be null, and the stars are then reset to zero so they do
     * not keep showing an unsaved value. If no assessment has arrived yet, the tap is ignored and
     * the stars are not reset.
     */
    private fun onRatingChanged(rating: Double) {
        val assessment = this.assessment ?: return
        if (user != null) {
            hostApi.startWithTransitions(
                CommentEditFragment.create(
                    assessment.ooiId,
                    CommentEditFragment.ContributionType.REVIEW,
                    relatedOoi,
                    rating,
                ),
                sharedElements(),
            )
        } else {
            OoiNavigation.showLogin(this)
        }
        ratingView?.applyRating(0.0, false)
    }

    /**
     * The rating view's container is the single shared element, named through ImageViewHelper; the
     * extras are ignored, and when the rating view was never bound or its parent is not a View the
     * list is empty.
     */
    override fun sharedElements(vararg extras: Any): List<Pair<View, String>> {
        return ArrayList<Pair<View, String>>().apply {
            ratingView?.parent?.let { parent ->
                if (parent is View) {
                    add(Pair.create(parent, ImageViewHelper.transitionName(parent)))
                }
            }
        }
    }

    /**
     * POSTS has no query type of its own and is fetched as COMMENTS; every type queries by the
     * related object's id and sorts by creation time.
     */
    private fun buildRelatedQuery(type: ModuleType): RelatedQuery {
        val relatedType = when (type) {
            ModuleType.REVIEWS -> RelatedQuery.Type.REVIEWS
            ModuleType.QUESTIONS -> RelatedQuery.Type.QUESTIONS
            ModuleType.TASKS -> RelatedQuery.Type.TASKS
            ModuleType.COMMENTS -> RelatedQuery.Type.COMMENTS
            ModuleType.POSTS -> RelatedQuery.Type.COMMENTS
        }
        return RelatedQuery.builder()
            .id(relatedOoi.id)
            .type(relatedType)
            .sortBy(RelatedQuery.SortBy.CREATED_AT)
            .build()
    }

    // region LifeCycle

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without create rights nothing is observed, so user stays null and the add button and
        // stars keep the visibility set in onCreateView.
        if (!showCreateButton) return

        viewModel.getUser().observe(lifecycleOwner) { user ->
            this.user = user
            // The button is shown whatever user value arrives, because a tap with a null user
            // leads to the login.
            fabView?.visibility = View.VISIBLE
        }
        if (type == ModuleType.REVIEWS) {
            ooiAssessmentViewModel.getAssessment(relatedOoi.id)
                .observe(lifecycleOwner) { assessment ->
                    this.assessment = assessment
                    // A missing assessment or rating shows zero stars, and the stars turn from
                    // INVISIBLE to VISIBLE only with this first value, so no rating is shown
                    // before it is known.
                    val rating = this.assessment?.rating ?: 0.0
                    ratingView?.applyRating(rating, false)
                    ratingView?.visibility = View.VISIBLE
                    // A non-null ooiId hides the add button, leaving the stars, which pass that id
                    // to the editor, as the way to open a review.
                    if (this.assessment?.ooiId != null) {
                        fabView?.visibility = View.GONE
                    }
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Speed dial choices made after the TASKS add button arrive here as broadcasts; the
        // boolean passed to TaskEditFragment is false for a new task and true for a new
        // inspection.
        menuListener = object : SpeedDialFragment.SpeedDialItemReceiver() {
            override fun onItemSelected(menuItemId: Int) {
                when (menuItemId) {
                    R.id.new_task -> hostApi.startWithTransitions(TaskEditFragment.createForRelatedOoi(null, false, relatedOoi), null)
                    R.id.new_inspection -> hostApi.startWithTransitions(TaskEditFragment.createForRelatedOoi(null, true, relatedOoi), null)
                    else -> Unit
                }
            }
        }
        viewModel = ViewModelProvider(this).get(UserProfileViewModel::class.java)
        ooiAssessmentViewModel = ViewModelProvider(this).get(AssessmentViewModel::class.java)

        // Missing arguments or a missing relatedOoi throw, and an invalid one fails the require
        // below, so later code can rely on relatedOoi being set and valid.
        relatedOoi = arguments?.let {
            BundleUtils.getRelatedOoi(it, "relatedOoi")
        } ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        require(relatedOoi.isValid) { "Must not be started with invalid relatedOoi argument" }

        // A missing value and a value of another type both throw, because the safe cast yields
        // null in either case.
        type = arguments?.getSerializable("type") as? ModuleType
            ?: throw IllegalArgumentException("Must not be started without type argument")
        // Bundle.getBoolean returns false for an absent key, so the true fallback applies only
        // when there are no arguments at all.
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_ooi_comments_and_tasks_module, inflater, container)
        setupToolbar(holder.findView(R.id.toolbar))

        fabView = holder.findView(R.id.fab_add)
        // Stays hidden until the user observer in onActivityCreated runs.
        fabView?.visibility = View.GONE
        fabView?.setOnClickListener { view -> onAddClicked(view) }

        val ratingLayout: View? = holder.findView(R.id.rating_layout)
        // The rating row is shown only for reviews that may be created; the stars start INVISIBLE
        // rather than GONE, so the layout keeps their space until the assessment arrives.
        if (type == ModuleType.REVIEWS && showCreateButton) {
            ratingLayout?.visibility = View.VISIBLE
            ratingView = holder.findView(R.id.rating_view)
            ratingView?.visibility = View.INVISIBLE
            ratingView?.setOnRatingChangedListener { rating -> onRatingChanged(rating) }
        } else {
            ratingLayout?.visibility = View.GONE
        }

        // After a configuration change the fragment manager restores the existing child, so a new
        // CommentsFragment is added only when the container is empty, which avoids a second list.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null &&
            isFragmentUsable(this)
        ) {
            val emptyBuilder = createEmptyView(requireContext(), type)
            val query = buildRelatedQuery(type)
            // Reading with a default keeps a missing key at false.
            val forceLoad = arguments?.getBoolean("force_refresh_on_initial_load", false) ?: false

            val fragment =
                CommentsFragment.builder()
                    .setQuery(query)
                    .setForceRefreshOnInitialLoad(forceLoad)
                    .setEmptyState(emptyBuilder)
                    .setShowAddButton(showCreateButton)
                    .build()

            // replace rather than add keeps at most one child in the container.
            childFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        }
        // Runs on every view creation, whether or not a new child was added above.
        markInitialized(holder.findView(R.id.fragment_container))
        return holder.root
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop ties the receiver to the started state, so
        // choices broadcast while the fragment is stopped are not received.
        menuListener?.let { listener ->
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(listener, SpeedDialFragment.SpeedDialItemReceiver.createFilter())
        }
    }

    override fun onStop() {
        menuListener?.let { listener ->
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(listener)
        }
        super.onStop()
    }

    // endregion

    // region CommentsFragment.Listener

    override fun onAuthorClicked(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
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

    override fun onItemAction(commentsFragment: CommentsFragment, item: OoiDetailed, action: Int) {
        // The action value and the list's shared elements for this item are passed unchanged to
        // the gallery.
        OoiNavigation.showImageGallery(this, item, action, commentsFragment.sharedElements(item))
    }

    // endregion
}

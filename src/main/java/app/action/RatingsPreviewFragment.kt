/*
 * Shows a rating summary for a related object (average, a rating view, the count in parentheses
 * and one percentage bar per star level) above an embedded CommentsFragment that lists its reviews
 * two at a time, newest by creation date. newInstance packs the arguments and onCreate reads them
 * back into fields, which onCreateView then uses to build the child list and fill the header.
 * Through the implemented CommentsFragment.Listener and Callbacks methods, loaded data toggles the
 * show-more button and item actions are routed to OoiNavigation. The header, show-more and create
 * buttons open the full reviews module or the review editor through hostApi.
 */
package app.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import app.comments.CommentsFragment
import app.extensions.isFragmentUsable
import app.format.FormattedText
import app.map.features.PagerData
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.pages.EmptyStateBuilder
import app.view.inflate.LayoutHolder
import com.zendelix.showcase.AppNavigation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.modules.CommentEditFragment
import com.zendelix.showcase.modules.CommentEditFragment.ContributionType
import com.zendelix.showcase.modules.CommentsAndTasksModuleFragment
import com.zendelix.showcase.modules.CommentsAndTasksModuleFragment.ModuleType
import de.geomobile.tourinfo.R
import java.text.DecimalFormat
import kotlin.math.roundToInt

class RatingsPreviewFragment : BaseFragment(),
    CommentsFragment.Listener,
    CommentsFragment.Callbacks {

    companion object {
        /**
         * Each key written here must match the one read in onCreate; relatedOoi and ratingDetails
         * go through BundleUtils and come back through its matching getters.
         */
        @JvmStatic fun newInstance(relatedOoi: RelatedOoi, rating: Double, ratingCount: Int, ratingDetails: RatingDetails, showCreateButton: Boolean, forceRefreshOnInitialLoad: Boolean): RatingsPreviewFragment = RatingsPreviewFragment().apply {
            arguments = Bundle().apply {
                BundleUtils.put(this, "relatedOoi", relatedOoi)
                putDouble("rating", rating)
                putInt("rating_count", ratingCount)
                putBoolean("show_create_button", showCreateButton)
                putBoolean("force_refresh_on_initial_load", forceRefreshOnInitialLoad)
                BundleUtils.put(this, "rating_details", ratingDetails)
            }
        }
    }

    /**
     * Set once in onCreate, which throws before leaving this uninitialized, so onCreateView and
     * the click handlers can use it freely.
     */
    private lateinit var relatedOoi: RelatedOoi
    private var rating = 0.0
    private var ratingCount = 0
    private lateinit var ratingDetails: RatingDetails

    /**
     * View references are nullable because they exist only after onCreateView assigns them; every
     * use goes through a safe call.
     */
    private var ratingText: TextView? = null
    private var ratingView: RatingView? = null
    private var ratingCountText: TextView? = null

    private var fiveStarView: PercentageView? = null
    private var fourStarView: PercentageView? = null
    private var threeStarView: PercentageView? = null
    private var twoStarView: PercentageView? = null
    private var oneStarView: PercentageView? = null

    private var showMoreButton: Button? = null
    private var createReviewButton: Button? = null

    /**
     * Stays true unless the arguments say otherwise; it controls the create button here and is
     * passed on to every screen opened from this one.
     */
    private var showCreateButton = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fragment created without arguments fails at once instead of rendering an empty
        // summary.
        val arguments = arguments ?: throw IllegalArgumentException("Must not be started without arguments")

        relatedOoi = this.arguments?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") } ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        // A missing rating or count defaults to 0, which later hides the whole rating header.
        rating = arguments.getDouble("rating", 0.0)
        ratingCount = arguments.getInt("rating_count", 0)
        ratingDetails = BundleUtils.getRatingDetails(arguments, "rating_details") ?: throw IllegalArgumentException("Must not be started without ratingDetails argument")
        showCreateButton = this.arguments?.getBoolean("show_create_button") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_ratings_preview, inflater, container)

        // After recreation the child manager already holds the restored list under this tag, so a
        // second add would stack a duplicate; the literal must equal commentsFragmentTag.
        if (isFragmentUsable && childFragmentManager.findFragmentByTag("comments_fragment") == null) {
            val emptyState = EmptyStateBuilder.builder()
                .setTitle(requireContext().getString(R.string.comments_firstReviewText))
                .setShowImage(false)
                .build()

            // Page size 2 means the embedded list holds at most two reviews; onCommentsLoaded
            // compares the total against the same 2 to decide on the show-more button.
            childFragmentManager.beginTransaction()
                .add(
                    R.id.comments_fragment_container,
                    CommentsFragment.builder()
                        .setQuery(
                            RelatedQuery.builder()
                                .id(relatedOoi.id)
                                .type(RelatedQuery.Type.REVIEWS)
                                .sortBy(RelatedQuery.SortBy.CREATED_AT)
                                .build()
                        )
                        .setEmptyState(emptyState)
                        .setShowHeader(false)
                        .setForceRefreshOnInitialLoad(arguments?.getBoolean("force_refresh_on_initial_load", false) ?: false)
                        .setShowDivider(false)
                        .setPageSize(2)
                        .setShowAddButton(showCreateButton)
                        .build(),
                    commentsFragmentTag
                )
                .commit()
        }

        // Reviews / Rating

        ratingText = holder.findView(R.id.text_rating)
        ratingView = holder.findView(R.id.rating_view)
        ratingCountText = holder.findView(R.id.text_rating_count)

        fiveStarView = holder.findView(R.id.percentage_view_five_star)
        fourStarView = holder.findView(R.id.percentage_view_four_star)
        threeStarView = holder.findView(R.id.percentage_view_three_star)
        twoStarView = holder.findView(R.id.percentage_view_two_star)
        oneStarView = holder.findView(R.id.percentage_view_one_star)

        val ratingLayout: ViewGroup = holder.findView(R.id.rating_layout)

        // Hiding the header when the count is 0 also keeps the percentage divisions below from
        // running with a zero divisor.
        if (rating <= 0.0 || ratingCount <= 0) {
            ratingLayout.isVisible = false
        } else {
            ratingLayout.isVisible = true
            ratingLayout.setOnClickListener(::onReviewsButtonClick)

            // One optional decimal: 4.0 shows as "4" and 3.76 as "3.8".
            ratingText?.text = DecimalFormat("#.#").format(rating)

            ratingView?.rating = rating

            ratingCountText?.text = FormattedText.create(requireContext())
                .appendParenthesized(ratingCount.toString())
                .build()

            // Each bar is that star level's share of ratingCount, rounded to the nearest whole
            // percent: 3 five-star ratings out of 8 give 37.5, shown as 38, so the five bars need
            // not add up to exactly 100.
            fiveStarView?.setPercentage((ratingDetails.fiveStar.toDouble() / ratingCount * 100).roundToInt())
            fourStarView?.setPercentage((ratingDetails.fourStar.toDouble() / ratingCount * 100).roundToInt())
            threeStarView?.setPercentage((ratingDetails.threeStar.toDouble() / ratingCount * 100).roundToInt())
            twoStarView?.setPercentage((ratingDetails.twoStar.toDouble() / ratingCount * 100).roundToInt())
            oneStarView?.setPercentage((ratingDetails.oneStar.toDouble() / ratingCount * 100).roundToInt())
        }

        showMoreButton = holder.findView(R.id.button_show_further_reviews)
        // Stays hidden until onCommentsLoaded reports more reviews than the two shown inline.
        showMoreButton?.isVisible = false
        showMoreButton?.setOnClickListener(::onShowMoreClick)

        createReviewButton = holder.findView(R.id.button_create_review)
        // Only ever hidden here, never forced visible, so when creating is allowed the layout's
        // own visibility applies; the click listener is attached either way.
        if (!showCreateButton) createReviewButton?.isVisible = false
        createReviewButton?.setOnClickListener(::onCreateReviewClick)

        return holder.root
    }

    override fun onCommentsLoaded(fragment: CommentsFragment, pagerData: PagerData<OoiDetailed>?) {
        // A null pagerData or pager counts as 0 and keeps the button hidden; with 3 reviews in
        // total the button appears.
        showMoreButton?.isVisible = (pagerData?.pager?.getTotalCount() ?: 0) > 2
    }

    override fun onAuthorClicked(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
        OoiNavigation.showAuthor(this, author)
    }

    override fun onItemMapClick(fragment: CommentsFragment, item: OoiDetailed) {
        // The item must actually be an OoiSnippet, otherwise this cast throws a
        // ClassCastException.
        startActivity(AppNavigation.snippetIntent(requireContext(), item as OoiSnippet))
    }

    override fun onItemEdit(fragment: CommentsFragment, item: OoiDetailed) {
        // Passes showCreateButton through so the answers screen applies the same permission to
        // create.
        OoiNavigation.showCommentAnswers(this, item, showCreateButton)
    }

    override fun onItemShare(fragment: CommentsFragment, item: OoiDetailed) {
        OoiNavigation.showCommentOrTask(this, item)
    }

    override fun onItemAction(commentsFragment: CommentsFragment, item: OoiDetailed, imageNumber: Int) {
        // The transition views come from the list itself, so the gallery can animate from the
        // tapped image.
        OoiNavigation.showImageGallery(
            this, item, imageNumber, commentsFragment.getTransitionViews(item)
        )
    }

    private fun onCreateReviewClick(view: View) {
        // A user who is present goes straight to a new REVIEW edit for relatedOoi; anyone else is
        // sent to login.
        MembershipGuards.observeUserPresent(this) { isActive ->
            if (isActive) {
                hostApi.startWithTransitions(
                    CommentEditFragment.FACTORY.create(null, ContributionType.REVIEW, relatedOoi),
                    null
                )
            } else {
                OoiNavigation.showLogin(this)
            }
        }
    }

    private fun onShowMoreClick(view: View) {
        // Opens the same full reviews module as tapping the rating header.
        hostApi.startWithTransitions(CommentsAndTasksModuleFragment.FACTORY.newInstance(ModuleType.REVIEWS, relatedOoi, showCreateButton), null)
    }

    private fun onReviewsButtonClick(view: View) {
        hostApi.startWithTransitions(CommentsAndTasksModuleFragment.FACTORY.newInstance(ModuleType.REVIEWS, relatedOoi, showCreateButton), null)
    }

    fun refreshComments() {
        // Skipped while detached or after state is saved; if no CommentsFragment is found under
        // the tag, nothing happens.
        if (isDetached || isStateSaved) return

        (childFragmentManager.findFragmentByTag(commentsFragmentTag) as? CommentsFragment)
            ?.reload()
    }

    /**
     * Initialized when the fragment is constructed, so it is already set when onCreateView reads
     * it despite its position here.
     */
    private val commentsFragmentTag = "comments_fragment"
}

/*
 * Shows the participants of a challenge as a list on top of BaseOoiListFragment. A fragment-scoped
 * ChallengeParticipantViewModel supplies the data and a ChallengeParticipantAdapter draws the
 * rows. Row taps go to the delegate listener as participant actions, while the optional presenter
 * is handed to the adapter and receives the "show all" action from the preview header. When the
 * "show_preview" argument is true, a headline row and a divider are added to the parent container.
 * LeaderboardFragmentBuilder writes the argument bundle, and getSharedElements supplies transition
 * views for a participant row that is on screen.
 */
package app.challenges

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import app.action.OoiAction
import app.action.VerboseActionListener
import app.compat.ContextColors
import app.extensions.ViewUtils
import app.format.FormattedText
import app.pages.BaseOoiListFragment
import app.ui.IconImageProvider.ImageUrlListener
import app.ui.challenges.ChallengeParticipantView
import app.util.DimensionUtils
import app.viewmodel.BaseDetailViewModel
import app.viewmodel.ChallengeParticipantViewModel
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerStyle
import de.geomobile.tourinfo.R
import ui.header.HeaderItemDecoration

class ChallengeLeaderboardFragment : BaseOoiListFragment<ChallengeParticipant, ChallengeParticipantAdapter>(), ImageUrlListener {

    /**
     * When this is null, the ?. call in the item click listener drops row taps without error.
     */
    @BaseFragment.Delegate
    private var listener: ChallengeParticipantCallback? = null

    /**
     * Assigned only through setPresenter. createAdapter reads it once, when the adapter is built,
     * so a presenter set later does not reach the adapter. The header's click handler, however,
     * reads the field at click time.
     */
    private var presenter: VerboseActionListener? = null

    override fun useDefaultDivider(): Boolean = false

    override fun createViewModel(): BaseDetailViewModel<ChallengeParticipant> {
        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance is
        // returned across configuration changes.
        return ViewModelProvider(this).get(ChallengeParticipantViewModel::class.java)
    }

    override fun createAdapter(): ChallengeParticipantAdapter {
        return ChallengeParticipantAdapter(this).apply {
            setItemClickListener(object : ChallengeParticipantAdapter.ItemClickListener {
                override fun onItemClick(item: ChallengeParticipant, author: Author) {
                    listener?.onParticipantAction(this@ChallengeLeaderboardFragment, item, author)
                }
            })
            setActionListener(presenter)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = super.onCreateView(inflater, container, savedInstanceState)
        // A missing bundle or a missing flag both count as false, so the header appears only when
        // the builder set showPreview to true. The header and divider are added to the container
        // that was passed in, not to the returned view. A null container skips both.
        if (arguments?.getBoolean("show_preview", false) == true) {
            container?.addView(
                createLeaderboardHeader(),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = DimensionUtils.dpToPx(requireContext(), 16.0f)
                    rightMargin = DimensionUtils.dpToPx(requireContext(), 16.0f)
                    bottomMargin = DimensionUtils.dpToPx(requireContext(), 10.0f)
                }
            )
            container?.addView(
                DividerView(requireContext(), false, false),
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Adds dividers with an inset of 32 and 16 dp of padding above and below the list content.
        recyclerView.addItemDecoration(HeaderItemDecoration(requireContext(), DividerStyle.builder().inset(32).enabled(true).build()))
        val padding: Int = DimensionUtils.dpToPx(requireContext(), 16F)
        recyclerView.setPadding(0, padding, 0, padding)
        return view
    }

    fun reloadIfAttached() {
        // Refreshes only while the fragment is added and its state is not yet saved. In every
        // other case the call does nothing.
        if (isAdded && !isStateSaved) {
            viewModel.refresh()
        }
    }

    /**
     * Builds a horizontal row of two TextViews with weight 1 each, so they split the width
     * equally. The headline sits on the left and "show all" is aligned to the end of its half. A
     * tap on "show all" sends OPEN_CHALLENGES_LEADERBOARD to the presenter, or does nothing if no
     * presenter is set.
     */
    private fun createLeaderboardHeader(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setVerticalGravity(Gravity.CENTER_VERTICAL)
            with(TextView(context)) {
                text = resources.getString(R.string.challenge_leaderboard)
                textSize = 16F
                ViewUtils.applyHeadlineStyle(this)
                addView(this, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1F)
                )
            }

            with(TextView(context)) {
                text = FormattedText.createFromResource(context, R.string.showAll).build()
                gravity = Gravity.END
                textSize = 16F
                setTextColor(ContextColors.getColor(context, R.color.progress_button_color_one))
                isClickable = true
                setOnClickListener { presenter?.onAction(OoiAction.OPEN_CHALLENGES_LEADERBOARD) }
                addView(this, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1F)
                )
            }
        }

    }

    override fun getSharedElements(vararg extras: Any?): MutableList<Pair<View, String>> {
        val results: MutableList<Pair<View, String>> = mutableListOf()
        // Shared elements of the visible card that shows the given participant
        if (recyclerView != null
            && extras.size == 1
            && extras[0] is ChallengeParticipant) {
            val challengeParticipant = extras[0] as ChallengeParticipant
            // indexOfId returns -1 when the adapter holds no participant with this id. In that
            // case the list stays empty.
            val position: Int = adapter.indexOfId(challengeParticipant.id)
            if (position != -1) {
                // findViewByPosition returns null for rows that are not laid out, so an off-screen
                // participant yields no shared elements.
                recyclerView.layoutManager?.findViewByPosition(position)?.let { view ->
                    if (view is ChallengeParticipantView) {
                        results.addAll(view.getSharedElements(challengeParticipant))
                    }
                }
            }
        }
        return results
    }

    /**
     * Defaults are no id, no preview and a count of 0. The keys "ooi_id" and "show_preview" match
     * those read by the container and by onCreateView.
     */
    class LeaderboardFragmentBuilder {

        private var ooiId: String? = null
        private var showPreview: Boolean = false
        private var participantCount: Int = 0

        fun setOoiId(id: String?): LeaderboardFragmentBuilder {
            ooiId = id
            return this
        }

        fun setShowPreview(show: Boolean): LeaderboardFragmentBuilder {
            showPreview = show
            return this
        }

        fun build(): ChallengeLeaderboardFragment {
            val fragment = ChallengeLeaderboardFragment()
            // Each build() call creates a new fragment with a fresh bundle, so one builder can
            // produce several fragments.
            fragment.arguments = createArguments()
            return fragment
        }

        fun createArguments(): Bundle {
            val args: Bundle = Bundle()
            args.putString("ooi_id", ooiId)
            args.putBoolean("show_preview", showPreview)
            args.putInt("participant_count", participantCount)
            return args;
        }
    }

    /**
     * The builder does not depend on the instance it is called on. build() creates another
     * fragment, so the receiver itself is never configured.
     */
    fun createBuilder(): LeaderboardFragmentBuilder {
        return LeaderboardFragmentBuilder()
    }

    /**
     * Call this before the adapter is created if the adapter should forward actions to this
     * presenter.
     */
    fun setPresenter(presenter: VerboseActionListener?) {
        this.presenter = presenter
    }

    companion object
}

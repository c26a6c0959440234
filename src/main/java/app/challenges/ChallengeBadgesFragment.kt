/*
 * Shows the challenges linked to one point of interest as badges. onCreate reads the "ooi_id"
 * argument and gets the view model, onCreateView builds the empty vertical container, and
 * onActivityCreated starts observing the view model's challenge list, so the calls must run in
 * that order for the lateinit fields to be set. Each emission goes through onChanged to
 * showChallengeBadges. That method builds either a wrapping grid of round badge icons or a single
 * row with icon, title and progress. It then adds a divider and a click handler that opens the
 * challenge details or a list of all challenges.
 */
package app.challenges

import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailsFragment
import app.compat.ContextColors
import com.zendelix.showcase.modules.MapListModuleFragment
import de.geomobile.tourinfo.R
import app.ui.decoration.SnippetListFragment
import app.util.DimensionUtils
import app.viewmodel.OoiChallengesViewModel
import kotlin.math.roundToInt

/**
 * The fragment is its own observer, so it passes itself to observe() and receives each list in
 * onChanged.
 */
class ChallengeBadgesFragment : BaseFragment(), Observer<List<OoiDetailed?>?> {
    private lateinit var ooiId: String
    private lateinit var viewModel: OoiChallengesViewModel
    /**
     * Set in onCreateView. New rows and dividers are added to it without removing earlier ones.
     */
    private var badgeContainer: LinearLayout? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.getChallenges(ooiId).observe(lifecycleOwner, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance stores this key, so a fragment built without it fails right at creation.
        ooiId = arguments?.getString("ooi_id")
                ?: throw IllegalArgumentException("Must not be started without ooiId argument")
        // Scoped to this fragment, so the view model and its data outlive configuration changes of
        // this fragment.
        viewModel = ViewModelProvider(this).get(OoiChallengesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        badgeContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
        }
        return badgeContainer!!
    }

    private fun showChallengeBadges(ooiDetailedList: List<OoiDetailed?>) {
        val challengeList = ArrayList<Challenge>()
        for (ooiDetailed in ooiDetailedList) {
            // The safe cast drops null entries and any entries that are not challenges.
            val challenge = ooiDetailed as? Challenge
            challenge?.let { challengeList.add(it) }
        }
        // With no challenges, nothing is shown and no divider or click handler is added.
        if (challengeList.isEmpty()) return
        val sidePadding = DimensionUtils.dpToPx(requireContext(), 16f)
        val inBetweenPadding = DimensionUtils.dpToPx(requireContext(), 12f)
        // Two or more challenges get a wrapping icon grid. Exactly one gets a detailed row.
        if (challengeList.size > 1) {
            val flexBoxLayout = FlexboxLayout(context).apply {
                flexWrap = FlexWrap.WRAP
                flexDirection = FlexDirection.ROW
                justifyContent = JustifyContent.CENTER
                alignItems = AlignItems.BASELINE
                setPadding(sidePadding, inBetweenPadding, sidePadding, inBetweenPadding)
            }
            for (challenge in challengeList) {
                // Only the first image of the first profile badge is used. A challenge without one
                // is skipped in the grid but still stays in challengeList for the click handler.
                val imageId = challenge.profileBadges?.firstOrNull()?.images?.firstOrNull()?.id
                        ?: continue
                val sizePx = DimensionUtils.dpToPx(requireContext(), 36f)
                flexBoxLayout.addView(ImageView(context).apply {
                    layoutParams = FlexboxLayout.LayoutParams(sizePx, sizePx).apply {
                        // The right margin spaces the icons apart, and JustifyContent.CENTER
                        // centres each wrapped line.
                        rightMargin = inBetweenPadding
                        topMargin = DimensionUtils.dpToPx(requireContext(), 6f)
                        bottomMargin = DimensionUtils.dpToPx(requireContext(), 6f)
                    }
                    // Loads the badge cropped to a circle at low priority, with the default badge
                    // drawable shown while loading and on failure.
                    OAGlide.with(requireContext())
                            .load(OAImage.builder(imageId).build())
                            .placeholder(R.drawable.ic_badge_default)
                            .error(R.drawable.ic_badge_default)
                            .circleCrop()
                            .priority(Priority.LOW)
                            .into(this)
                })
            }
            badgeContainer?.addView(flexBoxLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        } else {
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setVerticalGravity(Gravity.CENTER_VERTICAL)
                setPadding(sidePadding, inBetweenPadding, sidePadding, inBetweenPadding)
            }
            // This loop runs only once, since challengeList holds exactly one entry here. A
            // challenge without a badge image gets no icon but still its title and progress.
            for (challenge in challengeList) {
                val imageId = challenge.profileBadges?.firstOrNull()?.images?.firstOrNull()?.id
                val sizePx = DimensionUtils.dpToPx(requireContext(), 36f)
                if (imageId != null) layout.addView(ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
                    OAGlide.with(requireContext())
                            .load(OAImage.builder(imageId).build())
                            .placeholder(R.drawable.ic_badge_default)
                            .circleCrop()
                            .priority(Priority.LOW)
                            .into(this)
                }, sizePx, sizePx)
                // Weight 1 gives the title the space left over after the icon and trailing button.
                // A long title is cut to one line with an ellipsis, so the button stays visible.
                layout.addView(TextView(context).apply {
                    text = challenge.title
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    setPadding(DimensionUtils.dpToPx(context, 20f), 0, DimensionUtils.dpToPx(context, 4f), 0)
                    ellipsize = TextUtils.TruncateAt.END
                    maxLines = 1
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    weight = 1f
                })
                // Without a completion percentage, the row ends after the title.
                challenge.challengeParticipant?.progress?.percentageCompleted?.let { progress ->
                    if (progress.roundToInt() >= 100) {
                        // ContextThemeWrapper applies the blue-gray button style to this button
                        // only.
                        layout.addView(StandardButton(ContextThemeWrapper(context, R.style.AppTheme_Base_BlueGrayButton), null).apply {
                            gravity = Gravity.CENTER
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            text = resources.getString(R.string.done)
                            setCompoundDrawablesRelative(ContextColors.getDrawable(context, R.drawable.ic_checkmark_white_24dp), null, null, null)
                        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    } else {
                        // The button is added first and then read back as the last child so its
                        // percentage can be set.
                        layout.addView(ProgressIndicatorButton(requireContext()),
                                LinearLayout.LayoutParams(DimensionUtils.dpToPx(requireContext(), 80f), DimensionUtils.dpToPx(requireContext(), 30f)))
                        (layout.getChildAt(layout.childCount - 1) as ProgressIndicatorButton).setPercentage(
                                challenge.challengeParticipant?.progress?.percentageCompleted?.roundToInt() ?: 0)
                    }
                }
            }
            badgeContainer?.addView(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        // Passing badgeContainer as root attaches the divider directly below the badge row or
        // grid.
        View.inflate(context, R.layout.view_divider_line, badgeContainer)
        // The whole container is clickable, and the handler gets the filtered challenge list built
        // above.
        badgeContainer?.setOnClickListener { onBadgeClicked(challengeList, this@ChallengeBadgesFragment, it) }
    }

    /**
     * A null emission leaves the current views unchanged.
     */
    override fun onChanged(ooiDetailedList: List<OoiDetailed?>?) {
        ooiDetailedList?.let { showChallengeBadges(it) }
    }

    companion object Factory {
        /**
         * Stores the id under the same key that onCreate requires.
         */
        fun newInstance(ooiId: String): ChallengeBadgesFragment {
            return ChallengeBadgesFragment().apply {
                arguments = Bundle().apply {
                    putString("ooi_id", ooiId)
                }
            }
        }

        /**
         * With one challenge, the handler opens its detail screen using that challenge's id and
         * type. Otherwise it opens a list module titled with the challenges string and fed the ids
         * of every challenge in the list.
         */
        private fun onBadgeClicked(list: List<Challenge?>, challengeBadgesFragment: ChallengeBadgesFragment, view: View) {
            if (list.size == 1) {
                challengeBadgesFragment.fragmentHost.openFragment(OoiDetailsFragment.newInstanceForId(list[0]!!.id, list[0]!!.type), null)
            } else {
                challengeBadgesFragment.fragmentHost.openFragment(MapListModuleFragment.newInstanceWithSnippets(
                        challengeBadgesFragment.getString(R.string.challenges),
                        SnippetListFragment.newBuilder().setIdListSource(CollectionUtils.asIdList(list))), null)
            }
        }
    }
}

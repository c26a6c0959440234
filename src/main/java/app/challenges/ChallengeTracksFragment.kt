/*
 * Shows the tracks of a challenge participant in two child galleries: the tracks that were added
 * and the invalid tracks. onCreate reads the challenge id from the arguments and gets the view
 * model. onCreateView inflates the layout and keeps the divider. onActivityCreated loads the
 * challenge and observes it with this fragment as the observer. Each emitted challenge reaches
 * onChanged, which calls showTracks. That method replaces both galleries in one transaction and
 * shows or hides the divider. The lateinit fields must be set in onCreate before onActivityCreated
 * reads them.
 */
package app.challenges

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import app.action.KnowledgePageFragment
import app.extensions.isFragmentUsable
import app.format2.FormatterFactory
import app.menu.OoiNavigation
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.ChallengeViewModel

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.MapModuleFragment

import de.geomobile.tourinfo.R

/**
 * Acts as its own observer of the loaded challenge, and as the click handler for snippets and for
 * the header button of the disqualified-tracks gallery.
 */
class ChallengeTracksFragment : MapModuleFragment(),
    SnippetListFragment.SnippetClickListener,
    OoiSnippetsGalleryFragment.OnSeeAllClickListener,
    Observer<Challenge?> {

    /**
     * Null until onCreateView runs; shown only when the participant has at least one invalid
     * track.
     */
    private var divider : DividerView? = null
    /**
     * Set in onCreate from the "ooi_id" argument; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var challengeId : String
    private lateinit var formatter : FormatterFactory
    private lateinit var trackAdapter : ChallengeFormatter
    /**
     * Obtained in onCreate from a ViewModelProvider scoped to this fragment.
     */
    lateinit var viewModel: ChallengeViewModel

    // Shows the qualified and the disqualified tracks of the challenge participant
    fun showTracks(challenge : Challenge?) {
        // Both gallery replacements go into one transaction, so they are committed together.
        val trx : FragmentTransaction = childFragmentManager.beginTransaction()

        val qualifies = OoiSnippetsGalleryFragment.newBuilder()
            .setAutoHideIfEmpty(true)
            .setUseLargeHeaderPadding(true)
        // A replace with a fixed tag swaps out the gallery from the previous emission instead of
        // stacking a new one.
        trx.replace(R.id.challenge_qualified_tracks_container,
            qualifies
                .setListBuilder(buildTrackList(CollectionUtils.asIdList(challenge?.challengeParticipant?.addedTracks?.toList())))
                .build(), "qualified_tracks_fragment")

        // The divider is only touched when invalidTracks is non-null, so a null list leaves its
        // last visibility. For example, two invalid tracks make it VISIBLE and zero make it GONE.
        challenge?.challengeParticipant?.invalidTracks?.let {
            divider?.visibility = if (it.size > 0) View.VISIBLE else View.GONE
        }
        // Only this gallery has a header button; its text is the help title, and tapping it
        // reaches onSeeAllClick.
        trx.replace(R.id.my_challenges_disqualified_tracks_container,
            OoiSnippetsGalleryFragment.newBuilder()
            .setHeaderTitle(getString(R.string.challenges_otherRejectedTracks))
            .setShowAllButtonTextResId(R.string.help_title)
            .setHeaderShowButton(true)
            .setAutoHideIfEmpty(true)
            .setUseLargeHeaderPadding(true)
                .setListBuilder(buildTrackList(CollectionUtils.asIdList(challenge?.challengeParticipant?.invalidTracks?.toList())))
                .build(), "disqualified_tracks_fragment")

        // When isFragmentUsable returns false, the built transaction is never committed and the
        // galleries keep their previous content.
        if (isFragmentUsable(this)) {
            trx.commit()
        }
    }
    /**
     * Both galleries share this setup: a vertical list built from the id list, clickable items,
     * and no swipe refresh, nested scrolling or ads.
     */
    fun buildTrackList(list: List<String>?) : SnippetListFragment.SnippetListBuilder {

        return SnippetListFragment.newBuilder()
            .setIdListSource(list)
            .setSwipeToRefresh(false)
            .setNestedScrollingEnabled(false)
            .setItemsClickable(true, false)
            .setEnableAds(false)
            .setOrientation(RecyclerView.VERTICAL)
    }

    /**
     * Opens the knowledge page about disqualified tracks, which has a close button.
     */
    override fun onSeeAllClick(snippetsGalleryFragment: OoiSnippetsGalleryFragment?) {
        OoiNavigation.showKnowledgePageWithTag(
            this, KnowledgePageFragment.Config(OoiNavigation.HelpPage.CHALLENGES_DISQUALIFIED_TRACKS,
                KnowledgePageFragment.ButtonAction.CLOSE))
    }

    /**
     * Relies on challengeId and viewModel having been set in onCreate; each value the returned
     * LiveData emits is delivered to onChanged.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.loadChallenge(challengeId)
            .observe(getLifecycleOwner(), this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Creating the fragment without the "ooi_id" argument fails here with an
        // IllegalArgumentException.
        challengeId =
            arguments?.getString("ooi_id") ?: throw IllegalArgumentException("Must not be started without ooiId argument")
        viewModel = ViewModelProvider(this).get(ChallengeViewModel::class.java)
        formatter = FormatterFactory.create(requireContext())
        trackAdapter = ChallengeFormatter(requireContext())
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_challenge_related_tracks_module, inflater, container)
        val root = holder.root
        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)

        val container = holder.findView<LinearLayout>(R.id.challenge_track_content_container)
        // Kept in a field because showTracks changes its visibility later.
        divider = holder.findView<DividerView>(R.id.divider)
        markInitialized(container)
        return root
    }

    override fun onSnippetClicked(
        fragment: SnippetListFragment,
        snippet: OoiSnippet
    ) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    /**
     * Every emission rebuilds both galleries, including a null challenge, which gives them null id
     * lists.
     */
    override fun onChanged(challenge: Challenge?) {
        showTracks(challenge)
    }

    companion object {

        /**
         * Create a new instance of the [ChallengeTracksFragment].
         */
        @JvmStatic
        fun newInstance(ooiId: String): ChallengeTracksFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.challenges_tracks)
            // The "ooi_id" key is the one onCreate reads back as challengeId.
            args.putString("ooi_id", ooiId)

            val result = ChallengeTracksFragment()
            result.setArguments(args)
            return result
        }
    }
}

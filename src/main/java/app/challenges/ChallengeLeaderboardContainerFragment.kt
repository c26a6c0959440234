/*
 * Shows the leaderboard of one challenge inside a module screen. onCreate reads the challenge id
 * from the arguments. onCreateView inflates a container layout with a toolbar and adds a
 * ChallengeLeaderboardFragment as a child, built with that id and with the preview header turned
 * off. Participant actions arrive through ChallengeParticipantCallback and open the author of that
 * participant. newInstance builds the fragment with the "ooi_id" argument that onCreate requires.
 */
package app.challenges

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.extensions.isFragmentUsable
import app.menu.OoiNavigation
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.framework.MapModuleFragment
import app.view.inflate.LayoutHolder
import de.geomobile.tourinfo.R

class ChallengeLeaderboardContainerFragment : MapModuleFragment(), ChallengeParticipantCallback {

    private lateinit var challengeId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val challengeId: String? = arguments?.getString("ooi_id")
        // A missing "ooi_id" argument makes requireNotNull throw an IllegalArgumentException with
        // this message, so the fragment fails at creation instead of at the later lateinit access.
        requireNotNull(challengeId) { "Must not be started without ooiId argument" }
        this.challengeId = challengeId
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder: LayoutHolder =
            LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbarWithDefaults(holder.findView(R.id.toolbar))

        // The tag lookup stops a second child from replacing one that the child fragment manager
        // has already restored. The transaction is also skipped while isFragmentUsable is false.
        if (isFragmentUsable && childFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container,
                    ChallengeLeaderboardFragment().createBuilder()
                        .setOoiId(challengeId)
                        .setShowPreview(false)
                        .build(),
                    FRAGMENT_TAG
                ).commit()
        }

        markInitialized(holder.root)
        return holder.root
    }

    override fun onParticipantAction(
        fragment: ChallengeLeaderboardFragment,
        item: ChallengeParticipant?,
        author: Author?
    ) {
        // A null author makes the function return without navigating. The participant item and the
        // reporting fragment are not used.
        OoiNavigation.showAuthor(this, author ?: return)
    }

    companion object {

        private const val FRAGMENT_TAG = "challenge_leaderboard_fragment"

        @JvmStatic
        fun newInstance(ooiId: String): ChallengeLeaderboardContainerFragment {
            // The arguments carry the module title resource and the challenge id that onCreate
            // checks for.
            return ChallengeLeaderboardContainerFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.challenge_leaderboard)
                    putString("ooi_id", ooiId)
                }
            }
        }
    }
}

/*
 * Callback through which a leaderboard screen reports an action on one challenge participant.
 */
package app.challenges

import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

interface ChallengeParticipantCallback {

  fun onParticipantAction(challengeLeaderboardFragment: ChallengeLeaderboardFragment, challengeParticipant: ChallengeParticipant?, author: Author?)

}

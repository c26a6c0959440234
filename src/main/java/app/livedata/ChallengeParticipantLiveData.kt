/*
 * Supplies a paged leaderboard of participants for one challenge, and passes the base class update
 * and delete broadcast filters for that challenge id. fetchPager builds the leaderboard query from
 * the stored id and position flag, then hands the resulting pager straight to the listener.
 */
package app.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.paging.Pager

class ChallengeParticipantLiveData(
    application: Application,
    pageSize: Int,
    private val challengeId: String,
    private val showUsersPosition: Boolean
) : PagerLiveData<ChallengeParticipant>(
    application, pageSize, false, false,
    arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(
            Repository.Type.CHALLENGES, challengeId
        ),
        Repository.Broadcast.createDeleteIntentFilterFor(
            Repository.Type.CHALLENGES, challengeId
        )
    )
) {
    override fun fetchPager(
        oa: OAX,
        pageSize: Int,
        refreshing: Boolean,
        listener: (Pager<ChallengeParticipant>?) -> Unit
    ) {
        // The UPDATE caching policy is applied on every fetch; the refreshing flag does not change
        // it.
        val cachingOptions =
            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()

        oa.community().challenges()
            .leaderboard(
                ChallengeLeaderboardQuery.builder()
                    .challengeId(challengeId)
                    .showUsersPosition(showUsersPosition)
                    .build(),
                cachingOptions
            ).pager(pageSize).let { listener.invoke(it) }
    }

    override fun performAction(action: PagerLiveData.PagerAction) {
    }
}

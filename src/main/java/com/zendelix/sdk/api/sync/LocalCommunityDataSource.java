/*
 * Lets community requests that carry a local id be answered by the default data source. The local
 * id is mapped to its single backend id through RepositoryManager, and the query is rebuilt with
 * that id. This covers feed loads, content-id loads and, through the nested challenges source,
 * leaderboards. When no mapping applies, each method returns a request whose result is null. setOA
 * must be called before any load because the repository is reached through the OAX context, and
 * that call also hands the instance to the nested challenges source.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ContentsIdDataListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery;
import com.zendelix.sdk.api.community.query.FeedQuery;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.community.CommunityChallengesModule;
import com.zendelix.sdk.modules.community.CommunityModule;
import com.zendelix.sdk.objects.feed.FeedItem;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalCommunityDataSource implements CommunityModule.DataSource
{
    /**
     * Created once and returned by getChallengesDataSource, so it only gets an OAX instance when
     * setOA on this class passes one down.
     */
    private final LocalChallengesDataSource mChallengesDataSource = new LocalChallengesDataSource();
    private OAX mOA;

    @NonNull
    @Override
    public BaseRequest<ContentsIdDataListAnswer<FeedItem>> loadFeedRequest(CommunityModule.DataSource defaultDataSource, FeedQuery query, CachingOptions cachingOptions)
    {
        // Only ids recognised as local are rewritten; backend ids, or calls without a default
        // source, fall through to the null result below.
        if (SyncUtils.isLocalId(query.getId()) && defaultDataSource != null) {
            List<String> backendIds = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.getId()));
            // One id is wrapped, so exactly one backend id is expected back; a null list or any
            // other size counts as unmappable.
            if (backendIds != null && backendIds.size() == 1) {
                String backendId = backendIds.get(0);
                // Only the id changes in the rebuilt query, and the delegate gets null as its own
                // default source.
                return defaultDataSource.loadFeedRequest(null, query.newBuilder().id(backendId).build(),
                    cachingOptions);
            }
        }

        //noinspection unchecked
        return RequestFactory.createResultRequest((ContentsIdDataListAnswer<FeedItem>) null);
    }

    @Override
    public BaseRequest<IdListResponse> loadIds(CommunityModule.DataSource defaultDataSource, ContentQuery query, CachingOptions cachingOptions)
    {
        // Without an OAX instance there is no context to reach the repository, so a null result is
        // returned at once.
        if (mOA == null) {
            return RequestFactory.createResultRequest((IdListResponse) null);
        }

        final RepositoryManager manager = RepositoryManager.instance(getOA().getContext());

        final String queryId = query.getId();

        // Only allow loading for the default local user id or for a local user id
        if (UserProfileRepository.userProfileDefaultLocalId().equals(queryId) ||
            manager.getUserProfile().isLocalUser(queryId)) {
            // Only the default local id needs translating; any other accepted local user id is
            // forwarded unchanged.
            if (UserProfileRepository.userProfileDefaultLocalId().equals(queryId)) {
                List<String> backendIds = manager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(queryId));
                // If the default id does not map to exactly one backend id, loading stops here
                // instead of querying with the local id.
                if (backendIds == null || backendIds.size() != 1) {
                    return RequestFactory.createResultRequest((IdListResponse) null);
                }

                // Map the default user id to its backend id
                query = query.newBuilder().id(backendIds.get(0)).build();
            }

            // Both accepted cases end here: the default id with its rewritten query, or a local
            // user id with the original query.
            return defaultDataSource.loadIds(null, query, cachingOptions);
        }

        // An id that is neither the default local id nor a local user gives a null result.
        return RequestFactory.createResultRequest((IdListResponse) null);
    }

    @Override
    public CommunityChallengesModule.DataSource getChallengesDataSource()
    {
        return mChallengesDataSource;
    }

    public void setOA(OAX oa)
    {
        mOA = oa;
        mChallengesDataSource.setOA(oa);
    }

    public OAX getOA()
    {
        return mOA;
    }

    /**
     * Same mapping for challenge leaderboards: a local challenge id is replaced by its one backend
     * id and the query goes to the default source, otherwise the result is null.
     */
    public static class LocalChallengesDataSource implements CommunityChallengesModule.DataSource
    {
        private OAX mOA;

        @NonNull
        @Override
        public BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>> leaderboardRequest(CommunityChallengesModule.DataSource defaultDataSource, ChallengeLeaderboardQuery query, CachingOptions cachingOptions)
        {
            if (SyncUtils.isLocalId(query.getChallengeId()) && defaultDataSource != null) {
                List<String> backendIds = RepositoryManager.instance(getOA().getContext())
                    .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.getChallengeId()));
                if (backendIds != null && backendIds.size() == 1) {
                    String backendId = backendIds.get(0);
                    // newBuilder keeps the other leaderboard settings, and only the challenge id
                    // is replaced.
                    return defaultDataSource.leaderboardRequest(null, query.newBuilder().challengeId(backendId).build(),
                        cachingOptions);
                }
            }

            //noinspection unchecked
            return RequestFactory.createResultRequest((ContentsIdDataListAnswer<ChallengeParticipant>) null);
        }

        public OAX getOA()
        {
            return mOA;
        }

        public void setOA(OAX oa)
        {
            this.mOA = oa;
        }
    }
}

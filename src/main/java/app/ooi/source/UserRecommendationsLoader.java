/*
 * Loads user recommendations from the community API for a UserRecommendationsQuery and delivers
 * them to a ResultListener as a Pager of detailed objects or of snippets. Both loads apply
 * withCount first, so itemCount overrides the query's count unless it is -1. The recommendation
 * type decides which repository broadcasts are listened for. Unlike the other loaders here, the
 * query is parceled as its query string and rebuilt through the query builder.
 */
package app.ooi.source;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

public class UserRecommendationsLoader extends OoiDataSource {

    /**
     * Final and set by a constructor; after parceling, only the settings that asQueryString writes
     * and fillFrom reads are kept.
     */
    public final UserRecommendationsQuery query;

    public UserRecommendationsLoader(UserRecommendationsQuery query) {
        this.query = query;
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.USER_RECOMMENDATIONS_QUERY;
    }

    public static final Parcelable.Creator<UserRecommendationsLoader> CREATOR
            = new Parcelable.Creator<UserRecommendationsLoader>() {

        public UserRecommendationsLoader createFromParcel(Parcel in) {
            // the leading int is read and discarded
            in.readInt();
            return new UserRecommendationsLoader(in);
        }

        public UserRecommendationsLoader[] newArray(int size) {
            return new UserRecommendationsLoader[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The query is written as a string rather than a Parcelable, right after the superclass
        // data, and the Parcel constructor reads it back with readString at that same position.
        out.writeString(query.asQueryString());
    }

    public UserRecommendationsLoader(Parcel in) {
        super(in);
        // fillFrom parses the string written by asQueryString into a fresh builder, so the
        // restored query is a new instance.
        query = UserRecommendationsQuery.Companion.builder().fillFrom(in.readString()).build();
    }

    @Override
    public IntentFilter[] getIntentFilters() {
        // Each recommendation type maps to the repository whose changes it watches, with "*"
        // covering every id in that repository.
        if (query.getType() == UserRecommendationsQuery.Type.CHALLENGES) {
            return new IntentFilter[]{
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
            };
        } else if (query.getType() == UserRecommendationsQuery.Type.SOCIAL_GROUPS) {
            return new IntentFilter[]{
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
            };
        } else if (query.getType() == UserRecommendationsQuery.Type.TEAM_ACTIVITIES) {
            return new IntentFilter[]{
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*")
            };
        } else if (query.getType() == UserRecommendationsQuery.Type.SOCIAL) {
            // SOCIAL watches two repositories, followers and following, so it returns six filters
            // instead of three.
            return new IntentFilter[]{
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),

                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*")
            };
        }
        // Any other type, including a null type, gets no filters.
        return null;
    }

    @Override
    public void loadDetailedPage(OAX oax, int pageSize, int itemCount, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> resultListener) {
        // The pager is passed on as returned, without Pager.copy.
        resultListener.onResult(oax.communityX().recommendations()
                .findOois(withCount(query, itemCount), cachingOptions).pager(pageSize));
    }

    @Override
    public void loadSnippetPage(OAX oax, int pageSize, int itemCount, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> resultListener) {
        resultListener.onResult(oax.communityX().recommendations()
                .findOoiSnippets(withCount(query, itemCount), cachingOptions).pager(pageSize));
    }

    public final UserRecommendationsQuery withCount(UserRecommendationsQuery userRecommendationsQuery, int count) {
        return count != -1 ? userRecommendationsQuery.newBuilder().count(count).build() : userRecommendationsQuery;
    }
}

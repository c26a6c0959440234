/*
 * Pages every challenge from the community API, as detailed objects or snippets, with no query of
 * its own, so itemCount is ignored and only pageSize and the caching options shape the load. Its
 * intent filters cover create, update and delete broadcasts for any challenge id. Its Parcel state
 * is only what the superclass writes.
 */
package app.ooi.source;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

/**
 * An OoiDataSource for all challenges.
 */
public class AllChallengesLoader extends OoiDataSource {

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.ALL_CHALLENGES;
    }

    public static final Parcelable.Creator<AllChallengesLoader> CREATOR
            = new Parcelable.Creator<AllChallengesLoader>() {

        public AllChallengesLoader createFromParcel(Parcel in) {
            // the leading int is read and discarded
            in.readInt();
            return new AllChallengesLoader(in);
        }

        public AllChallengesLoader[] newArray(int size) {
            return new AllChallengesLoader[size];
        }
    };

    /**
     * CREATOR calls this after consuming the leading int; there is no field to restore beyond
     * super(in).
     */
    public AllChallengesLoader(Parcel in) {
        super(in);
    }

    @Override
    public IntentFilter[] getIntentFilters() {
        // The "*" id stands for every challenge, so each of the three filters targets one kind of
        // change across all challenges.
        return new IntentFilter[]{
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
        };
    }

    @Override
    public void loadDetailedPage(OAX oax, int pageSize, int itemCount, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> resultListener) {
        // Unlike the query-based loaders, itemCount is not applied; the whole challenge list is
        // paged by pageSize.
        resultListener.onResult(Pager.copy(oax.communityX().challenges().loadAllChallenges(cachingOptions).pager(pageSize)));
    }

    @Override
    public void loadSnippetPage(OAX oax, int pageSize, int itemCount, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> resultListener) {
        resultListener.onResult(Pager.copy(oax.communityX().challenges().loadAllChallengeSnippets(cachingOptions).pager(pageSize)));
    }
}

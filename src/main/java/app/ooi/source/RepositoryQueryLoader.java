/*
 * Loads objects from the local sync repositories through RepositoryManager for a RepositoryQuery
 * and reports them to a ResultListener as a Pager of detailed objects or of snippets. It also
 * decides which repository create, update and delete broadcasts concern the results: one set per
 * repository type, widened for MY_MAP to the content types listed in getIntentFilters.
 * Buddy-beacon snippet queries go through the PelvaNix repository instead, and their results are
 * turned into snippets by SnippetFactory. The query is parceled inside a RepositoryQueryWrapper
 * after the superclass state.
 */
package app.ooi.source;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.parcelable.RepositoryQueryWrapper;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.SnippetFactory;

/**
 * An OoiDataSource for {@link RepositoryQuery}s.
 */
public class RepositoryQueryLoader extends OoiDataSource {

    public final RepositoryQuery query;

    public RepositoryQueryLoader(RepositoryQuery query) {
        this.query = query;
    }

    @Override
    public IntentFilter[] getIntentFilters() {
        // Without a query or a repository type there is nothing to match broadcasts against, so no
        // filters are returned.
        if (query == null || query.getType() == null) {
            return null;
        }

        // MY_MAP collects filters for its own type plus ten content types (tours, tracks,
        // conditions, facilities and POIs, each also as a FOREIGN_ type), with three filters per
        // type, giving 33 filters in one array.
        if (query.getType() == Repository.Type.MY_MAP) {
            List<IntentFilter> intentFilters = new ArrayList<>();
            intentFilters.addAll(Arrays.asList(createIntentFilters(query.getType())));
            intentFilters.addAll(Arrays.asList(createIntentFilters(Repository.Type.TOURS)));
            intentFilters.addAll(Arrays.asList(createIntentFilters(Repository.Type.TRACKS)));
            intentFilters.addAll(Arrays.asList(createIntentFilters(Repository.Type.CONDITIONS)));
            intentFilters.addAll(Arrays.asList(createIntentFilters(Repository.Type.FACILITIES)));
            intentFilters.addAll(Arrays.asList(createIntentFilters(Repository.Type.POIS)));
            intentFilters.addAll(Arrays.asList(createIntentFilters(Repository.Type.FOREIGN_TOURS)));
            intentFilters.addAll(Arrays.asList(createIntentFilters(Repository.Type.FOREIGN_TRACKS)));
            intentFilters.addAll(Arrays.asList(createIntentFilters(Repository.Type.FOREIGN_CONDITIONS)));
            intentFilters.addAll(Arrays.asList(createIntentFilters(Repository.Type.FOREIGN_FACILITIES)));
            intentFilters.addAll(Arrays.asList(createIntentFilters(Repository.Type.FOREIGN_POIS)));

            return intentFilters.toArray(new IntentFilter[0]);
        } else {
            // Every other type gets only the filters for its own type, which includes the extra
            // recently-viewed filter for BASKETS.
            return createIntentFilters(query.getType());
        }
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.REPOSITORY_QUERY;
    }

    @Override
    public void loadDetailedPage(OAX oax, int pageSize, int itemCount, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> resultListener) {
        // Unlike the buddy-beacon branch, the pager from RepositoryManager is passed on directly
        // without Pager.copy.
        resultListener.onResult(RepositoryManager.instance(oax.getContext())
                .loadOois(withCount(query, itemCount), cachingOptions).pager(pageSize));
    }

    @Override
    public void loadSnippetPage(OAX oax, int pageSize, int itemCount, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> resultListener) {
        // Buddy beacons come from their own repository and are turned into snippets by
        // SnippetFactory.fromPelvaNix.
        if (query.getType() == Repository.Type.BUDDY_BEACON) {
            // The cast requires a BUDDY_BEACON query to be a PelvaNixRepositoryQuery, also
            // after withCount rebuilds it; otherwise it throws ClassCastException.
            final PelvaNixRepositoryQuery pelvaNixRepositoryQuery = (PelvaNixRepositoryQuery) withCount(query, itemCount);
            // Pager.copy with SnippetFactory::fromPelvaNix turns the buddy-beacon pager into the
            // Pager of OoiSnippet that the listener expects.
            resultListener.onResult(
                    Pager.copy(RepositoryManager.instance(oax.getContext())
                            .getPelvaNix().loadBuddyBeacons(pelvaNixRepositoryQuery, cachingOptions).pager(pageSize), SnippetFactory::fromPelvaNix)
            );
        } else {
            resultListener.onResult(RepositoryManager.instance(oax.getContext())
                    .loadOoiSnippets(withCount(query, itemCount), cachingOptions).pager(pageSize));
        }
    }

    public final IntentFilter[] createIntentFilters(Repository.Type type) {
        // Baskets get an additional update filter for the recently viewed basket's local id, so
        // BASKETS yields four filters: update(recently viewed), update(*), create(*) and
        // delete(*).
        if (type == Repository.Type.BASKETS) {
            return new IntentFilter[]{
                    Repository.Broadcast.createUpdateIntentFilterFor(type, BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId()),
                    Repository.Broadcast.createUpdateIntentFilterFor(type, "*"),
                    Repository.Broadcast.createCreateIntentFilterFor(type, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(type, "*")
            };
        } else {
            return new IntentFilter[]{
                    Repository.Broadcast.createUpdateIntentFilterFor(type, "*"),
                    Repository.Broadcast.createCreateIntentFilterFor(type, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(type, "*")
            };
        }
    }

    public static final Parcelable.Creator<RepositoryQueryLoader> CREATOR
            = new Parcelable.Creator<RepositoryQueryLoader>() {

        public RepositoryQueryLoader createFromParcel(Parcel in) {
            // the leading int is read and discarded
            in.readInt();
            return new RepositoryQueryLoader(in);
        }

        public RepositoryQueryLoader[] newArray(int size) {
            return new RepositoryQueryLoader[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(new RepositoryQueryWrapper(query), flags);
    }

    public RepositoryQueryLoader(Parcel in) {
        super(in);
        // This read comes after super(in) to mirror writeToParcel, which writes the superclass
        // data before the wrapper.
        query = ((RepositoryQueryWrapper) in.readParcelable(RepositoryQueryWrapper.class.getClassLoader())).value();
    }

    /**
     * Returns the same instance as the public query field.
     */
    public RepositoryQuery getQuery() {
        return query;
    }

    public final RepositoryQuery withCount(RepositoryQuery repositoryQuery, int count) {
        // -1 keeps the query instance; any other count, such as 50, rebuilds the query through
        // newBuilder with count 50.
        return count != -1 ? repositoryQuery.newBuilder().count(count).build() : repositoryQuery;
    }
}

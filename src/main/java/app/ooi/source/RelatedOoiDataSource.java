/*
 * Loads OOIs related by a RelatedQuery through oax.contents().getRelated(). The same code serves
 * both detailed and snippet loads: the count is applied to a copy of the query, and caching
 * options are chosen when the caller gives none. getIntentFilters derives from the query's types
 * which repository broadcasts the holder should listen for. The query may be null after
 * unparcelling, and in that case no filters are returned.
 */
package app.ooi.source;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.RelatedQueryWrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * Data source backed by a related query.
 */
public class RelatedOoiDataSource extends OoiDataSource
{

    public final RelatedQuery query;

    public RelatedOoiDataSource(RelatedQuery relatedQuery)
    {
        this.query = relatedQuery;
    }

    @Override
    public IntentFilter[] getIntentFilters()
    {
        // No query means no types to derive filters from.
        if (query == null) return null;

        Set<IntentFilter> intentFilterSet = new HashSet<>();

        Set<RelatedQuery.Type> types = query.getTypes();

        // A null type set counts as every type, so each group below also applies to it.
        if (types == null ||
            types.contains(RelatedQuery.Type.COMMENTS) ||
            types.contains(RelatedQuery.Type.REVIEWS) ||
            types.contains(RelatedQuery.Type.QUESTIONS) ||
            types.contains(RelatedQuery.Type.COMMUNITY_IMAGES))
        {
            // No type -> all kinds of discussion crud..
            intentFilterSet.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"));
            intentFilterSet.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"));
        }

        // Condition changes are covered for both CONDITIONS and FOREIGN_CONDITIONS.
        if (types == null || types.contains(RelatedQuery.Type.CONDITIONS))
        {
            // No type -> all kinds of condition crud..
            intentFilterSet.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"));
            intentFilterSet.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*"));

            intentFilterSet.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"));
            intentFilterSet.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"));
        }

        if (types == null || types.contains(RelatedQuery.Type.TASKS))
        {
            intentFilterSet.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, "*"));
            intentFilterSet.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, "*"));

            intentFilterSet.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TASKS, "*"));
            intentFilterSet.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TASKS, "*"));
        }

        // The follower groups are the only ones with create filters too. For types {FOLLOWERS} the
        // set gets six filters: create, update and delete for SOCIAL_FOLLOWERS and for
        // SOCIAL_FOLLOWING.
        if (types == null ||
            types.contains(RelatedQuery.Type.FOLLOWERS) ||
            types.contains(RelatedQuery.Type.FOLLOWING))
        {
            intentFilterSet.add(Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"));
            intentFilterSet.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"));
            intentFilterSet.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"));

            intentFilterSet.add(Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"));
            intentFilterSet.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"));
            intentFilterSet.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"));
        }

        // When no group matched, null is returned, as the base class does.
        return intentFilterSet.isEmpty() ? null : intentFilterSet.toArray(new IntentFilter[]{});
    }

    @Override
    public OoiDataSourceType getType()
    {
        return OoiDataSourceType.RELATED_QUERY;
    }

    @Override
    public void loadDetailedPage(@NonNull OAX oax,
                                 int initialOffset,
                                 int count,
                                 @Nullable CachingOptions cachingOptions,
                                 @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        // The query with the count applied drives both the request and the choice of caching
        // options.
        RelatedQuery appliedQuery = applyCount(query, count);
        listener.onResult(oax.contents().getRelated().findOois(appliedQuery, resolveCachingOptions(cachingOptions, appliedQuery))
                .pager(initialOffset));
    }

    @Override
    public void loadSnippetPage(@NonNull OAX oax,
                                int initialOffset,
                                int count,
                                @Nullable CachingOptions cachingOptions,
                                @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        RelatedQuery appliedQuery = applyCount(query, count);
        listener.onResult(oax.contents().getRelated().findOoiSnippets(appliedQuery, resolveCachingOptions(cachingOptions, appliedQuery))
                .pager(initialOffset));
    }

    /*
     * Local helper. Unless there already are caching options for our endpoint, use some ourselves.
     */
    public final CachingOptions resolveCachingOptions(@Nullable CachingOptions cachingOptionsIn, RelatedQuery relatedQuery)
    {
        if (cachingOptionsIn != null) return cachingOptionsIn;

        if (relatedQuery != null &&
            relatedQuery.getTypes() != null &&
            (relatedQuery.getTypes().contains(RelatedQuery.Type.FOLLOWERS) ||
             relatedQuery.getTypes().contains(RelatedQuery.Type.FOLLOWING)))
        {
            return CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(-1)
                    .allowStaleDataBeforeFailing(true)
                    .build();
        }
        else
        {
            return null;
        }
    }

    /**
     * A count of -1 keeps the query; any other value builds a copy with that count, leaving the
     * field untouched.
     */
    public final RelatedQuery applyCount(RelatedQuery query, int count)
    {
        if (count != -1)
        {
            return query.newBuilder()
                    .count(count)
                    .build();
        }
        return query;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(new RelatedQueryWrapper(query), flags);
    }

    public static final Parcelable.Creator<RelatedOoiDataSource> CREATOR = new Parcelable.Creator<RelatedOoiDataSource>()
    {
        @Override
        public RelatedOoiDataSource createFromParcel(Parcel source)
        {
            // Skips the type ordinal written first by the base writeToParcel.
            source.readInt();
            return new RelatedOoiDataSource(source);
        }

        @Override
        public RelatedOoiDataSource[] newArray(int size)
        {
            return new RelatedOoiDataSource[size];
        }
    };

    public RelatedOoiDataSource(Parcel parcel)
    {
        super(parcel);
        RelatedQueryWrapper wrapper = parcel.readParcelable(RelatedQueryWrapper.class.getClassLoader());
        // A missing wrapper leaves query null; getIntentFilters then returns null.
        query = wrapper != null ? wrapper.value() : null;
    }

    public RelatedQuery getQuery()
    {
        return query;
    }
}

/*
 * Pages the contents matched by a filter query in two steps: blocks of ids come from the filter
 * endpoint, then the contents for each id list are loaded. Both load methods build a chained pager
 * request from the query's count, a block request factory and a content loader. They return its
 * pager, starting at the given offset, through the listener. Only the query parameters are
 * parcelled, and the query is rebuilt from a fresh builder.
 */
package app.ooi.source;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.search.SearchIdListAnswer;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.QueryParcels;

/**
 * The contents a filter query finds: ids from the filter endpoint, contents by those ids.
 */
public class FilterSearchQuery extends OoiDataSource
{
    private final FilterQueryX filterQuery;

    public FilterSearchQuery(FilterQueryX filterQuery)
    {
        this.filterQuery = filterQuery;
    }

    public FilterQueryX getFilterQuery()
    {
        return filterQuery;
    }

    /**
     * The caller picks the result type; the unchecked cast fails with a ClassCastException only
     * where the value is used as a type the query is not.
     */
    @SuppressWarnings("unchecked")
    public <T> T queryAs()
    {
        return (T) filterQuery;
    }

    @Override
    public OoiDataSourceType getType()
    {
        return OoiDataSourceType.FILTER;
    }

    private FilterQueryX applyCount(int count)
    {
        // A count of -1 reuses the stored query; otherwise a query with that count is built from
        // it.
        return count == -1 ? filterQuery : filterQuery.newBuilder().count(count).build();
    }

    @Override
    public void loadDetailedPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        FilterQueryX query = applyCount(count);
        // query.getCount() is read after applyCount, so the chain gets the requested count unless
        // that was -1. One lambda builds the id request for a block of limit and offset, and the
        // other turns an id list into a content request.
        listener.onResult(RequestFactory.<OoiDetailed, SearchIdListAnswer>createChainedPagerRequest(query.getCount(),
                ids -> (com.zendelix.sdk.BaseRequest) oax.contents().loadOois(ids, cachingOptions),
                (limit, offset) -> oax.filterX().filterIdsRequest(query.newBlockQuery(limit, offset), cachingOptions)).pager(initialOffset));
    }

    @Override
    public void loadSnippetPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        // This is the same chain as the detailed page, except that each id list loads snippets.
        FilterQueryX query = applyCount(count);
        listener.onResult(RequestFactory.<OoiSnippet, SearchIdListAnswer>createChainedPagerRequest(query.getCount(),
                ids -> (com.zendelix.sdk.BaseRequest) oax.contents().loadOoiSnippets(ids, cachingOptions),
                (limit, offset) -> oax.filterX().filterIdsRequest(query.newBlockQuery(limit, offset), cachingOptions)).pager(initialOffset));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        QueryParcels.writeParameters(filterQuery, dest);
    }

    public static final Parcelable.Creator<FilterSearchQuery> CREATOR = new Parcelable.Creator<FilterSearchQuery>()
    {
        @Override
        public FilterSearchQuery createFromParcel(Parcel source)
        {
            source.readInt();
            return new FilterSearchQuery(source);
        }

        @Override
        public FilterSearchQuery[] newArray(int size)
        {
            return new FilterSearchQuery[size];
        }
    };

    public FilterSearchQuery(Parcel parcel)
    {
        super(parcel);
        // Reading relies on writeToParcel having written only the parameters after the base state,
        // so both sides must change together.
        filterQuery = QueryParcels.readParameters(parcel, FilterQueryX.builder()).build();
    }
}

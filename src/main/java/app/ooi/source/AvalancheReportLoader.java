/*
 * Loads avalanche reports from the SDK for an AvalancheReportQuery and delivers them through the
 * caller's ResultListener as a Pager of detailed objects or of snippets. Each load first calls
 * withCount, so itemCount replaces the query's count unless it is -1, and the stored query itself
 * stays untouched. The Parcel state is the superclass data followed by the query inside an
 * AvalancheReportQueryWrapper, and the Parcel constructor reads them back in the same order.
 */
package app.ooi.source;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.AvalancheReportQueryWrapper;

/**
 * An OoiDataSource for {@link AvalancheReportQuery}s.
 */
public class AvalancheReportLoader extends OoiDataSource {
    /**
     * Set once by a constructor and never modified; each load derives its own counted query from
     * it.
     */
    public final AvalancheReportQuery query;

    public AvalancheReportLoader(AvalancheReportQuery query) {
        this.query = query;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(new AvalancheReportQueryWrapper(query), flags);
    }

    public AvalancheReportLoader(Parcel in) {
        super(in);
        // The cast expects the next Parcelable to be the wrapper written by writeToParcel; value()
        // unwraps the query from it.
        query = ((AvalancheReportQueryWrapper) in.readParcelable(AvalancheReportQueryWrapper.class.getClassLoader())).value();
    }

    public static final Parcelable.Creator<AvalancheReportLoader> CREATOR = new Parcelable.Creator<AvalancheReportLoader>() {
        @Override
        public AvalancheReportLoader createFromParcel(Parcel in) {
            // the leading int is read and discarded
            in.readInt();
            return new AvalancheReportLoader(in);
        }

        @Override
        public AvalancheReportLoader[] newArray(int size) {
            return new AvalancheReportLoader[size];
        }
    };

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.AVALANCHE_REPORT_QUERY;
    }

    @Override
    public IntentFilter[] getIntentFilters() {
        // No repository broadcasts are watched for avalanche reports, so there are no filters.
        return null;
    }

    @Override
    public void loadDetailedPage(OAX oax, int pageSize, int itemCount, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> resultListener) {
        // Both page types follow the same flow: count the query, load it, page by pageSize, then
        // wrap with Pager.copy.
        resultListener.onResult(Pager.copy(oax
                .avalancheReport()
                .loadAvalancheReports(withCount(query, itemCount), cachingOptions)
                .pager(pageSize)));
    }

    @Override
    public void loadSnippetPage(OAX oax, int pageSize, int itemCount, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> resultListener) {
        resultListener.onResult(Pager.copy(oax
                .avalancheReport()
                .loadAvalancheReportSnippets(withCount(query, itemCount), cachingOptions)
                .pager(pageSize)));
    }

    /**
     * -1 is the sentinel for keeping the query as it is; any other value, such as 10, builds a new
     * query with count 10 and leaves the original unchanged.
     */
    public final AvalancheReportQuery withCount(AvalancheReportQuery avalancheReportQuery, int count) {
        return count != -1 ? avalancheReportQuery.newBuilder().count(count).build() : avalancheReportQuery;
    }
}

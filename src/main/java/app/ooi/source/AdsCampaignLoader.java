/*
 * Pages ad-campaign results from the SDK for an AdsCampaignQuery and hands each resulting Pager to
 * the caller's ResultListener, either as detailed objects or as snippets. Both load methods first
 * pass the query through withCount, so a caller-supplied item count overrides the query's own
 * count unless it is -1. Across Parcel boundaries the query travels inside an
 * AdsCampaignQueryWrapper, which is written and read after the superclass state.
 */
package app.ooi.source;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.AdsCampaignQueryWrapper;

/**
 * An OoiDataSource for {@link AdsCampaignQuery}s.
 */
public class AdsCampaignLoader extends OoiDataSource {
    /**
     * Final and set once, by either constructor; the load methods never change it and build a
     * counted query per call instead.
     */
    public final AdsCampaignQuery query;

    public AdsCampaignLoader(AdsCampaignQuery query) {
        this.query = query;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass data must be written first because the Parcel constructor calls super(in)
        // before reading the wrapper; swapping the order would misalign the reads.
        super.writeToParcel(out, flags);
        out.writeParcelable(new AdsCampaignQueryWrapper(query), flags);
    }
    public AdsCampaignLoader(Parcel in) {
        super(in);
        query = ((AdsCampaignQueryWrapper) in.readParcelable(AdsCampaignQueryWrapper.class.getClassLoader())).value();
    }
    public static final Parcelable.Creator<AdsCampaignLoader> CREATOR = new Parcelable.Creator<AdsCampaignLoader>() {
        @Override
        public AdsCampaignLoader createFromParcel(Parcel in) {
            // the leading int is read and discarded
            in.readInt();
            return new AdsCampaignLoader(in);
        }

        @Override
        public AdsCampaignLoader[] newArray(int size) {
            return new AdsCampaignLoader[size];
        }
    };

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.ADS_CAMPAIGN_QUERY;
    }

    @Override
    public IntentFilter[] getIntentFilters() {
        // No repository broadcasts are watched for ad campaigns, so no filters are offered.
        return null;
    }

    @Override
    public void loadDetailedPage(OAX oax, int pageSize, int itemCount, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> resultListener) {
        // The query's count is replaced by itemCount before the search, then the result is paged
        // by pageSize and wrapped with Pager.copy.
        resultListener.onResult(Pager.copy(oax.adsCampaign()
                .findAds(withCount(query, itemCount), cachingOptions).pager(pageSize)));
    }

    @Override
    public void loadSnippetPage(OAX oax, int pageSize, int itemCount, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> resultListener) {
        resultListener.onResult(Pager.copy(oax.adsCampaign()
                .findAdSnippets(withCount(query, itemCount), cachingOptions).pager(pageSize)));
    }

    /**
     * -1 leaves adsCampaignQuery unchanged, any other count builds a new query.
     */
    public final AdsCampaignQuery withCount(AdsCampaignQuery adsCampaignQuery, int count) {
        // Example: count 25 rebuilds the query through newBuilder with count 25, while count -1
        // returns the very same instance with its original count.
        return count != -1 ? adsCampaignQuery.newBuilder().count(count).build() : adsCampaignQuery;
    }
}

/*
 * Lists offline-map snippets from the current MapSelection, filtered by two flags: one keeps maps
 * tied to an OOI and one keeps global maps. loadSnippetPage first builds an empty pager as a
 * fallback. It delivers that fallback when there is no OfflineMapsLiveData or no selection;
 * otherwise it waits for the live data's value and delivers a pager over the filtered snippets.
 * The flags are final and parcelled after the base fields. Detailed loading is not supported and
 * throws.
 */
package app.ooi.source;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import app.extensions.LiveDataExtensionsKt;

import app.livedata.OfflineMapsLiveData;

import app.map.features.MapSelection;

public class OfflineMapsOoiDataSource extends OoiDataSource
{
    /**
     * When false, offline maps whose data reports belongsToOoi() are left out.
     */
    public final boolean includeOoiMaps;
    /**
     * When false, offline maps that do not belong to an OOI are left out; this includes those with
     * null data.
     */
    public final boolean includeGlobalMaps;

    public OfflineMapsOoiDataSource(boolean includeOoiMaps, boolean includeGlobalMaps)
    {
        this.includeOoiMaps = includeOoiMaps;
        this.includeGlobalMaps = includeGlobalMaps;
    }

    @Override
    public OoiDataSourceType getType()
    {
        return OoiDataSourceType.OFFLINE_MAPS;
    }

    @Override
    public void loadDetailedPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        // Any caller of loadDetailedPager on this source gets this exception, so only the snippet
        // path may be used.
        throw new IllegalStateException("OfflineMapsOoiDataSource does not support DetailedData/-Pager");
    }

    @Override
    public void loadSnippetPage(@NonNull OAX oax,
                                int initialOffset,
                                int count,
                                @Nullable CachingOptions cachingOptions,
                                @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        // A pager with empty id and data callbacks, delivered when there is nothing to filter.
        Pager<OoiSnippet> pager = new Pager<>(initialOffset, count, initialOffset, initialOffset,
                OfflineMapsOoiDataSource::emptyRequest,
                OfflineMapsOoiDataSource::emptyPagedRequest);

        final OfflineMapsLiveData liveData = OfflineMapsLiveData.findInstance(oax.getContext());

        // Without a live data instance for this context the listener gets the empty pager at once.
        if (liveData == null)
        {
            listener.onResult(pager);
        }
        else
        {
            // Delivery is deferred to the observer callback, which receives the current
            // MapSelection.
            LiveDataExtensionsKt.observeForeverOnce(liveData,
                    items -> deliverFilteredPage(listener, pager, oax, initialOffset, count, items));
        }
    }

    @NonNull
    public static BaseRequest emptyRequest(List<String> ids)
    {
        return new ResultRequest<List<OoiSnippet>>(new ArrayList<OoiSnippet>());
    }

    @NonNull
    public static BaseRequest emptyPagedRequest(int pageOffset, int pageCount)
    {
        return new ResultRequest<IdListResponse>(IdListResponse.Simple.create(new ArrayList<String>()));
    }

    /**
     * Wraps resolveSnippets in a request built by oax.util().block, so the pager can fetch
     * snippets for ids from an in-memory list.
     */
    @NonNull
    public static BaseRequest blockSnippetRequest(@NonNull OAX oax, List<OoiSnippet> ooiSnippets, List<String> ids)
    {
        return oax.util().block(() -> resolveSnippets(ids, ooiSnippets));
    }

    /**
     * Returns the snippets for ids in ids order, taking the first snippet whose id matches each
     * one. For ids [b, x, a] over [a, b] the result is [b, a]: the unknown x is skipped. A
     * repeated id yields its snippet twice. The cost is ids times snippets, because every id scans
     * the list.
     */
    public static List<OoiSnippet> resolveSnippets(List<String> ids, List<OoiSnippet> allSnippets)
    {
        List<OoiSnippet> resolvedSnippets = new ArrayList<>();
        for (String id : ids)
        {
            for (OoiSnippet ooiSnippet : allSnippets)
            {
                if (ooiSnippet.getId().equals(id))
                {
                    resolvedSnippets.add(ooiSnippet);
                    break;
                }
            }
        }
        return resolvedSnippets;
    }

    private void deliverFilteredPage(@NonNull ResultListener<Pager<OoiSnippet>> listener,
                                     Pager<OoiSnippet> emptyPager,
                                     @NonNull OAX oax,
                                     int initialOffset,
                                     int count,
                                     MapSelection latestMapSelection)
    {
        // A null selection means there are no offline maps to list, so the fallback pager is used.
        if (latestMapSelection == null)
        {
            listener.onResult(emptyPager);
        }
        else
        {
            List<OoiSnippet> unfilteredSnippets = latestMapSelection.getOfflineMapSnippets();
            List<OoiSnippet> filteredSnippets = new ArrayList<>();
            for (OoiSnippet snippet : unfilteredSnippets)
            {
                // Only OTHER snippets carrying OFFLINE_MAP data are tested against the flags;
                // every other snippet is added unfiltered.
                @Nullable OtherSnippet other = snippet.getType() == OoiType.OTHER ? (OtherSnippet)snippet : null;
                if (other != null
                    && other.getData().getType() == OtherSnippetData.Type.OFFLINE_MAP)
                {
                    OfflineMapSnippetData data = (OfflineMapSnippetData)other.getData();
                    boolean belongsToOoi = data != null && data.belongsToOoi();

                    // For example, with includeOoiMaps false and includeGlobalMaps true, an
                    // OOI-bound map is skipped, a global map is kept, and a non-map snippet is
                    // kept.
                    if ((!includeOoiMaps && belongsToOoi)
                        || (!includeGlobalMaps && !belongsToOoi))
                    {
                        continue;
                    }
                }

                filteredSnippets.add(snippet);
            }

            // Page ids come from the filtered list, so skipped maps never appear, and the data
            // provider resolves requested ids against that same list.
            Pager.IdProvider idProvider = Pager.createIdProvider(CollectionUtils.asIdList(filteredSnippets));
            Pager.DataProvider<OoiSnippet> dp = (ids) -> blockSnippetRequest(oax, filteredSnippets, ids);

            listener.onResult(new Pager<>(initialOffset, count, initialOffset, initialOffset, dp, idProvider));
        }
    }

    @Override
    public IntentFilter[] getIntentFilters()
    {
        // One filter with a single action; the broadcast for it tells the holder that the offline
        // maps data changed.
        IntentFilter offlineMapsLiveDataChanged = new IntentFilter();
        offlineMapsLiveDataChanged.addAction("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED");

        return new IntentFilter[] { offlineMapsLiveDataChanged };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Each flag is one byte, written after the base fields; the Parcel constructor reads them
        // back in this order.
        dest.writeByte((byte)(this.includeOoiMaps ? 1 : 0));
        dest.writeByte((byte)(this.includeGlobalMaps ? 1 : 0));
    }

    public boolean getIncludeOoiMaps()
    {
        return includeOoiMaps;
    }

    public boolean getIncludeGlobalMaps()
    {
        return includeGlobalMaps;
    }

    public static final Parcelable.Creator<OfflineMapsOoiDataSource> CREATOR = new Parcelable.Creator<OfflineMapsOoiDataSource>()
    {
        @Override
        public OfflineMapsOoiDataSource createFromParcel(Parcel source)
        {
            // Skips the type ordinal that the base writeToParcel writes first.
            source.readInt();
            return new OfflineMapsOoiDataSource(source);
        }

        @Override
        public OfflineMapsOoiDataSource[] newArray(int size)
        {
            return new OfflineMapsOoiDataSource[size];
        }
    };

    public OfflineMapsOoiDataSource(Parcel parcel)
    {
        super(parcel);
        includeOoiMaps = parcel.readByte() != 0;
        includeGlobalMaps = parcel.readByte() != 0;
    }
}

/*
 * Pages the contents a nearby query finds, as detailed objects or snippets. Each load applies the
 * requested count to the query and hands the pager, starting at the given offset, to the listener
 * during the call. Parcelling writes the query id, categories, type and parameters after the base
 * state. The parcel constructor rebuilds the query from a new builder in the same order.
 */
package app.ooi.source;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.nearby.NearbyQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.QueryParcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents near a content that a nearby query finds.
 */
public class NearbyQueryOoiDataSource extends OoiDataSource
{
    public final NearbyQuery query;

    public NearbyQueryOoiDataSource(NearbyQuery query)
    {
        this.query = query;
    }

    @Override
    public OoiDataSourceType getType()
    {
        return OoiDataSourceType.NEARBY_QUERY;
    }

    public final NearbyQuery applyCount(int count)
    {
        // A count of -1 returns the stored query; any other count builds a new query via
        // newBuilder with that count.
        return count == -1 ? query : query.newBuilder().count(count).build();
    }

    @Override
    public void loadDetailedPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        listener.onResult(oax.nearby().findOois(applyCount(count), cachingOptions).pager(initialOffset));
    }

    @Override
    public void loadSnippetPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        listener.onResult(oax.nearby().findOoiSnippets(applyCount(count), cachingOptions).pager(initialOffset));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(query.getId());
        dest.writeStringList(query.getCategories());
        // The type is written as a Serializable and read back with a cast to OoiType.
        dest.writeSerializable(query.getType());
        QueryParcels.writeParameters(query, dest);
    }

    public static final Parcelable.Creator<NearbyQueryOoiDataSource> CREATOR = new Parcelable.Creator<NearbyQueryOoiDataSource>()
    {
        @Override
        public NearbyQueryOoiDataSource createFromParcel(Parcel source)
        {
            source.readInt();
            return new NearbyQueryOoiDataSource(source);
        }

        @Override
        public NearbyQueryOoiDataSource[] newArray(int size)
        {
            return new NearbyQueryOoiDataSource[size];
        }
    };

    public NearbyQueryOoiDataSource(Parcel parcel)
    {
        super(parcel);
        // Reads must follow the write order exactly (id, categories, type, then parameters)
        // because a parcel holds values by position, not by name.
        NearbyQuery.Builder builder = NearbyQuery.builder().id(parcel.readString());
        // The categories are read into a new list because readStringList fills an existing one.
        List<String> categories = new ArrayList<>();
        parcel.readStringList(categories);
        builder.categories(categories).type((OoiType) parcel.readSerializable());
        query = QueryParcels.readParameters(parcel, builder).build();
    }
}

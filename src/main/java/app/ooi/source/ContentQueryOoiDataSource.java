/*
 * Pages the contents a content query returns, as detailed objects or snippets. Each load applies
 * the requested count to the query and passes the pager, starting at the given offset, straight to
 * the listener during the call. For parcelling it stores the query's concrete class name, id,
 * owner type and parameters. It rebuilds the query by calling that class's static builder()
 * reflectively.
 */
package app.ooi.source;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.QueryParcels;

/**
 * The contents a content query finds, e.g. the tours of an organization.
 */
public class ContentQueryOoiDataSource extends OoiDataSource
{
    public final ContentQuery query;

    public ContentQueryOoiDataSource(ContentQuery query)
    {
        this.query = query;
    }

    @Override
    public OoiDataSourceType getType()
    {
        return OoiDataSourceType.CONTENT_QUERY;
    }

    public final ContentQuery applyCount(int count)
    {
        // A count of -1 keeps the stored query; any other value builds a new query from it via
        // newBuilder with that count set.
        return count == -1 ? query : query.newBuilder().count(count).build();
    }

    @Override
    public void loadDetailedPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        listener.onResult(oax.community().loadOois(applyCount(count), cachingOptions).pager(initialOffset));
    }

    @Override
    public void loadSnippetPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        listener.onResult(oax.community().loadOoiSnippets(applyCount(count), cachingOptions).pager(initialOffset));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // The concrete query class is rebuilt through its static builder() when read.
        dest.writeString(query.getClass().getName());
        // The fields after the class name must be read in exactly this order: id, owner type, then
        // the parameters.
        dest.writeString(query.getId());
        dest.writeSerializable(query.getOwnerType());
        QueryParcels.writeParameters(query, dest);
    }

    public static final Parcelable.Creator<ContentQueryOoiDataSource> CREATOR = new Parcelable.Creator<ContentQueryOoiDataSource>()
    {
        @Override
        public ContentQueryOoiDataSource createFromParcel(Parcel source)
        {
            source.readInt();
            return new ContentQueryOoiDataSource(source);
        }

        @Override
        public ContentQueryOoiDataSource[] newArray(int size)
        {
            return new ContentQueryOoiDataSource[size];
        }
    };

    public ContentQueryOoiDataSource(Parcel parcel)
    {
        super(parcel);
        try {
            // The class named in the parcel must declare a public static no-argument builder()
            // returning a ContentQueryBuilder; otherwise the lookup or the cast fails.
            ContentQuery.ContentQueryBuilder<?, ?> builder = (ContentQuery.ContentQueryBuilder<?, ?>)
                Class.forName(parcel.readString()).getMethod("builder").invoke(null);
            builder.id(parcel.readString());
            builder.ownerType((OoiType) parcel.readSerializable());
            query = QueryParcels.readParameters(parcel, (ContentQuery.ContentQueryBuilder) builder).build();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing class or builder method, becomes an
            // IllegalStateException, so unparcelling stops instead of leaving the query unset.
            throw new IllegalStateException(e);
        }
    }
}

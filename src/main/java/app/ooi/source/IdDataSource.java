/*
 * Pages contents given as a fixed list of ids, keeping that order. The list is copied on
 * construction, so later changes to the caller's list do not affect it, and a null list becomes
 * empty. Loads cut the ids to the requested count and pass a pager, starting at the requested
 * offset, to the listener immediately.
 */
package app.ooi.source;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

import java.util.ArrayList;
import java.util.List;

/**
 * Contents given by their ids, in that order.
 */
public class IdDataSource extends OoiDataSource
{
    @NonNull
    public final List<String> ids;

    public IdDataSource(@Nullable List<String> ids)
    {
        this.ids = ids != null ? new ArrayList<>(ids) : new ArrayList<>();
    }

    @Override
    public OoiDataSourceType getType()
    {
        return OoiDataSourceType.ID_LIST;
    }

    /** The first count ids, or all with a count of -1. */
    public final List<String> applyCount(int count)
    {
        // With 5 ids, count 3 gives the first 3, count 8 gives all 5 and count 0 gives none; the
        // result is a view over ids, not a copy.
        return count == -1 ? ids : ids.subList(0, Math.min(count, ids.size()));
    }

    @Override
    public void loadDetailedPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        listener.onResult(oax.contents().loadOois(applyCount(count), cachingOptions).pager(initialOffset));
    }

    @Override
    public void loadSnippetPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        listener.onResult(oax.contents().loadOoiSnippets(applyCount(count), cachingOptions).pager(initialOffset));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeStringList(ids);
    }

    public static final Parcelable.Creator<IdDataSource> CREATOR = new Parcelable.Creator<IdDataSource>()
    {
        @Override
        public IdDataSource createFromParcel(Parcel source)
        {
            // One leading int is skipped; the constructor then reads the base state and the id
            // list written by writeToParcel.
            source.readInt();
            return new IdDataSource(source);
        }

        @Override
        public IdDataSource[] newArray(int size)
        {
            return new IdDataSource[size];
        }
    };

    public IdDataSource(Parcel parcel)
    {
        super(parcel);
        ids = new ArrayList<>();
        parcel.readStringList(ids);
    }
}

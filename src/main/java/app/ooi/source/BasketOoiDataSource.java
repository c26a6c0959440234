/*
 * Pages the contents of one basket, identified by its id, in the basket's own order. Both load
 * methods first fetch the basket itself and turn its items into an id list trimmed to the
 * requested count. They then request the contents for those ids as detailed objects or snippets,
 * wrapped in a pager that starts at the given offset. When parcelling, the basket id is written
 * after the base class state and read back in the same order.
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
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The items of a list (basket), in its order.
 */
public class BasketOoiDataSource extends OoiDataSource
{
    public final String basketId;

    public BasketOoiDataSource(String basketId)
    {
        this.basketId = basketId;
    }

    @Override
    public OoiDataSourceType getType()
    {
        return OoiDataSourceType.BASKET;
    }

    /** The ids of the first count entries, or all with a count of -1; loaded with the parent. */
    private void loadIds(OAX oax, int count, @Nullable CachingOptions cachingOptions, ResultListener<List<String>> listener)
    {
        oax.contents().loadBasket(basketId, cachingOptions).async(parent -> {
            List<String> ids = CollectionUtils.asIdList(parent != null ? parent.getItems() : null);
            // With count -1 all ids pass; otherwise the list is cut to at most count, e.g. 10 ids
            // with count 4 give the first 4, and count 20 gives all 10.
            listener.onResult(count == -1 ? ids : ids.subList(0, Math.min(count, ids.size())));
        });
    }

    @Override
    public void loadDetailedPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        // The listener fires only after the basket load completes, so callers must not expect a
        // result during this call.
        loadIds(oax, count, cachingOptions, ids -> listener.onResult(oax.contents().loadOois(ids, cachingOptions).pager(initialOffset)));
    }

    @Override
    public void loadSnippetPage(@NonNull OAX oax, int initialOffset, int count, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        loadIds(oax, count, cachingOptions, ids -> listener.onResult(oax.contents().loadOoiSnippets(ids, cachingOptions).pager(initialOffset)));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(basketId);
    }

    public static final Parcelable.Creator<BasketOoiDataSource> CREATOR = new Parcelable.Creator<BasketOoiDataSource>()
    {
        @Override
        public BasketOoiDataSource createFromParcel(Parcel source)
        {
            // One int is read and dropped before the parcel constructor reads the base state and
            // then the basket id.
            source.readInt();
            return new BasketOoiDataSource(source);
        }

        @Override
        public BasketOoiDataSource[] newArray(int size)
        {
            return new BasketOoiDataSource[size];
        }
    };

    public BasketOoiDataSource(Parcel parcel)
    {
        super(parcel);
        basketId = parcel.readString();
    }
}

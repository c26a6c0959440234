/*
 * Loads baskets for a ProjectBasketsQuery through oax.project(), as detailed OOIs or as snippets.
 * Both load paths apply the requested count to a copy of the query, build a pager at the initial
 * offset, and pass it through Pager.copy to the listener. The query is parcelled after the base
 * fields, in a ProjectBasketsQueryWrapper.
 */
package app.ooi.source;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.ProjectBasketsQueryWrapper;

/**
 * Project-aware baskets data source.
 */
public class ProjectBasketsOoiDataSource extends OoiDataSource
{

    @NonNull
    public final ProjectBasketsQuery basketsQuery;

    public ProjectBasketsOoiDataSource(@NonNull ProjectBasketsQuery basketsQuery)
    {
        this.basketsQuery = basketsQuery;
    }

    @Override
    public OoiDataSourceType getType()
    {
        return OoiDataSourceType.PROJECT_BASKETS_QUERY;
    }

    @Override
    public void loadDetailedPage(@NonNull OAX oax,
                                 int initialOffset,
                                 int count,
                                 @Nullable CachingOptions cachingOptions,
                                 @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        // loadBaskets builds the result, .pager(initialOffset) starts it at the offset, and
        // Pager.copy adapts it for the listener.
        listener.onResult(Pager.copy(oax.project().loadBaskets(applyCount(basketsQuery, count), cachingOptions)
                .pager(initialOffset)));
    }

    @Override
    public void loadSnippetPage(@NonNull OAX oax,
                                int initialOffset,
                                int count,
                                @Nullable CachingOptions cachingOptions,
                                @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        listener.onResult(Pager.copy(oax.project().loadBasketSnippets(applyCount(basketsQuery, count), cachingOptions)
                .pager(initialOffset)));
    }

    /**
     * A count of -1 returns the query unchanged; any other count builds a new query with that
     * count, so the stored basketsQuery is never changed.
     */
    public final ProjectBasketsQuery applyCount(ProjectBasketsQuery basketsQuery, int count)
    {
        if (count != -1)
        {
            return basketsQuery.newBuilder()
                    .count(count)
                    .build();
        }
        return basketsQuery;
    }

    @Override
    public IntentFilter[] getIntentFilters()
    {
        // No broadcasts are listened to, so changes elsewhere do not trigger a reload of this
        // list.
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // The query goes inside ProjectBasketsQueryWrapper; the Parcel constructor unwraps it with
        // value().
        dest.writeParcelable(new ProjectBasketsQueryWrapper(basketsQuery), flags);
    }

    public static final Parcelable.Creator<ProjectBasketsOoiDataSource> CREATOR = new Parcelable.Creator<ProjectBasketsOoiDataSource>()
    {
        @Override
        public ProjectBasketsOoiDataSource createFromParcel(Parcel source)
        {
            // Skips the type ordinal written first by the base writeToParcel.
            source.readInt();
            return new ProjectBasketsOoiDataSource(source);
        }

        @Override
        public ProjectBasketsOoiDataSource[] newArray(int size)
        {
            return new ProjectBasketsOoiDataSource[size];
        }
    };

    public ProjectBasketsOoiDataSource(Parcel parcel)
    {
        super(parcel);
        basketsQuery = parcel.<ProjectBasketsQueryWrapper>readParcelable(
                ProjectBasketsQueryWrapper.class.getClassLoader()).value();
    }
}

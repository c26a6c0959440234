/*
 * Defines the parcelable base for every list source of OOIs, and each subclass is identified by an
 * OoiDataSourceType. The base keeps an optional count, an optional offset and a pinned flag. It
 * turns the pager calls into the subclasses' page loads, using the stored offset and count.
 * writeToParcel starts every parcel with the type ordinal; readFromParcel uses it to choose the
 * subclass constructor, which first reads the base fields and then its own.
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
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

public abstract class OoiDataSource implements Parcelable
{
    /**
     * The ordinals are written to parcels, so reordering or inserting constants changes which
     * subclass an existing parcel turns into.
     */
    public enum OoiDataSourceType
    {
        BASKET,
        ID_LIST,
        FILTER,
        CONTENT_QUERY,
        RELATED_QUERY,
        REPOSITORY_QUERY,
        AVALANCHE_REPORT_QUERY,
        PROJECT_BASKETS_QUERY,
        OFFLINE_MAPS,
        COMMENT_ANSWERS,
        IMAGES,
        USER_RECOMMENDATIONS_QUERY,
        ALL_CHALLENGES,
        NEARBY_QUERY,
        ADS_CAMPAIGN_QUERY
    }

    /**
     * Static {@link Parcelable.Creator} instance.
     */
    public static final Parcelable.Creator<OoiDataSource> CREATOR = new Parcelable.Creator<OoiDataSource>()
    {
        @Override
        public OoiDataSource createFromParcel(Parcel source)
        {
            return readFromParcel(source);
        }

        @Override
        public OoiDataSource[] newArray(int size)
        {
            return new OoiDataSource[size];
        }
    };

    /**
     * -1 means unset for both count and offset, as hasCount and hasOffset test.
     */
    public int count = -1;
    public int offset = -1;
    public boolean pinned = false;

    /**
     * Reads the type ordinal and hands the rest of the parcel to the matching subclass
     * constructor. An ordinal outside the enum makes the array access throw.
     */
    public static OoiDataSource readFromParcel(@NonNull Parcel source)
    {
        OoiDataSourceType type = OoiDataSourceType.values()[source.readInt()];

        switch (type)
        {
            case BASKET:
                return new BasketOoiDataSource(source);
            case ID_LIST:
                return new IdDataSource(source);
            case FILTER:
                return new FilterSearchQuery(source);
            case CONTENT_QUERY:
                return new ContentQueryOoiDataSource(source);
            case RELATED_QUERY:
                return new RelatedOoiDataSource(source);
            case REPOSITORY_QUERY:
                return new RepositoryQueryLoader(source);
            case AVALANCHE_REPORT_QUERY:
                return new AvalancheReportLoader(source);
            case PROJECT_BASKETS_QUERY:
                return new ProjectBasketsOoiDataSource(source);
            case OFFLINE_MAPS:
                return new OfflineMapsOoiDataSource(source);
            case COMMENT_ANSWERS:
                return new CommentAnswersOoiDataSource(source);
            case IMAGES:
                return new ImagesOoiDataSource(source);
            case USER_RECOMMENDATIONS_QUERY:
                return new UserRecommendationsLoader(source);
            case ALL_CHALLENGES:
                return new AllChallengesLoader(source);
            case NEARBY_QUERY:
                return new NearbyQueryOoiDataSource(source);
            case ADS_CAMPAIGN_QUERY:
                return new AdsCampaignLoader(source);
        }

        // Every constant has a case above, so null comes back only for a constant that has none.
        return null;
    }

    /**
     * Override callback for subclasses to provide additional intent filters.
     *
     * @return an array of {@link IntentFilter}, or <code>null</code>
     * @see Repository.Broadcast#createCreateIntentFilterFor(Repository.Type, String)
     * @see Repository.Broadcast#createUpdateIntentFilterFor(Repository.Type, String)
     * @see Repository.Broadcast#createDeleteIntentFilterFor(Repository.Type, String)
     */
    @Nullable
    public IntentFilter[] getIntentFilters()
    {
        return null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public abstract OoiDataSourceType getType();

    public int getCount()
    {
        return count;
    }

    public int getOffset()
    {
        return offset;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    /**
     * Override callback for subclasses to provide custom data home-cooked by them.
     */
    @SuppressWarnings("unchecked")
    public <T extends Identifiable> OoiDataSource withPager(Pager<T> pager)
    {
        return this;
    }

    public abstract void loadDetailedPage(@NonNull OAX oax,
                                          int initialOffset,
                                          int count,
                                          @Nullable CachingOptions cachingOptions,
                                          @NonNull ResultListener<Pager<OoiDetailed>> listener);

    public abstract void loadSnippetPage(@NonNull OAX oax,
                                         int initialOffset,
                                         int count,
                                         @Nullable CachingOptions cachingOptions,
                                         @NonNull ResultListener<Pager<OoiSnippet>> listener);

    /**
     * A stored offset overrides the caller's initialOffset; for example, offset 20 with
     * initialOffset 0 loads from 20. The stored count is always passed, -1 included, and
     * subclasses read -1 as no limit.
     */
    public void loadDetailedPager(@NonNull OAX oax,
                                  int initialOffset,
                                  @Nullable CachingOptions cachingOptions,
                                  @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        loadDetailedPage(oax, hasOffset() ? offset : initialOffset, count, cachingOptions, listener);
    }

    public void loadSnippetPager(@NonNull OAX oax,
                                 int initialOffset,
                                 @Nullable CachingOptions cachingOptions,
                                 @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        loadSnippetPage(oax, hasOffset() ? offset : initialOffset, count, cachingOptions, listener);
    }

    public boolean hasOffset()
    {
        return offset != -1;
    }

    public boolean hasCount()
    {
        return count != -1;
    }

    /**
     * Returns count to the -1 value, so hasCount becomes false.
     */
    public void resetCount()
    {
        setCount(-1);
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setPinned(boolean pinned)
    {
        this.pinned = pinned;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The type goes first because readFromParcel and the subclass CREATORs consume it before
        // any constructor runs.
        dest.writeInt(getType().ordinal());
        dest.writeInt(count);
        dest.writeInt(offset);
        dest.writeByte((byte) (pinned ? 1 : 0));
    }

    public OoiDataSource()
    {
    }

    /**
     * Reads the fields in the order writeToParcel wrote them after the type; a subclass must call
     * this before reading its own fields.
     */
    public OoiDataSource(Parcel parcel)
    {
        count = parcel.readInt();
        offset = parcel.readInt();
        pinned = parcel.readByte() != 0;
    }
}

/*
 * Serves a fixed list of images, held in memory, as an OoiDataSource without any network loading.
 * createPager takes an optional leading slice of that list. It builds a Pager whose two callbacks
 * answer from the slice: one fetches images by id and one lists ids for a page. Both load methods
 * hand the same pager to their listener. Parcelling stores the list in a Bundle after the base
 * fields.
 */
package app.ooi.source;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImagesOoiDataSource extends OoiDataSource
{

    /**
     * The images this source serves; the constructors set it once and pagers only read from it.
     */
    public final List<Image> images;

    public ImagesOoiDataSource(List<Image> images)
    {
        this.images = CollectionUtils.safeCopy(images);
    }

    /**
     * Returns the images of list whose id occurs in ids, in list order rather than ids order. For
     * list [a, b, c] and ids [c, a] the result holds [a, c]. Ids absent from list are dropped, and
     * a repeated id still yields its image once.
     */
    public static BaseRequest createIdFilterRequest(List<Image> list, List<String> ids)
    {
        final List<Image> filteredList = new ArrayList<>();
        // A hash set keeps each membership test constant-time instead of scanning ids for every
        // image.
        final Set<String> idSet = new HashSet<>(ids);

        for (Image image : list)
        {
            if (idSet.contains(image.getId()))
            {
                filteredList.add(image);
            }
        }

        return RequestFactory.createResultRequest(filteredList);
    }

    public static BaseRequest createPageRequest(List<Image> list, int pageOffset, int pageCount)
    {
        return RequestFactory.createResultRequest(IdListResponse.Simple.create(
                CollectionUtils.asIdList(list.subList(pageCount, Math.min(pageOffset, list.size())))));
    }

    /**
     * Builds the pager over the first countIn images, or over all of them when countIn is -1. With
     * 5 images and countIn 2 it serves images 0 and 1. With countIn 9 the Math.min caps the end at
     * 5, so subList stays in bounds. Any other negative countIn makes subList throw.
     */
    @NonNull
    public final Pager<Image> createPager(int initialOffset, int countIn)
    {
        List<Image> list;
        if (countIn != -1)
        {
            list = images.subList(0, Math.min(countIn, images.size()));
        }
        else
        {
            list = images;
        }
        list = CollectionUtils.safeCopy(list);
        // The lambdas below need an effectively final variable, and list is reassigned above.
        final List<Image> finalList = list;

        return new Pager<>(initialOffset, countIn, finalList.size(), finalList.size(),
                ids -> {
                    return createIdFilterRequest(finalList, ids);
                },
                (pageOffset, pageCount) -> {
                    return createPageRequest(finalList, pageOffset, pageCount);
                });
    }

    @Override
    public OoiDataSourceType getType()
    {
        return OoiDataSourceType.IMAGES;
    }

    /**
     * Ignores oax and cachingOptions and calls the listener synchronously, because the data is
     * already in memory.
     */
    @Override
    public void loadDetailedPage(@NonNull OAX oax,
                                 int initialOffset,
                                 int count,
                                 @Nullable CachingOptions cachingOptions,
                                 @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        listener.onResult(Pager.copy(createPager(initialOffset, count)));
    }

    @Override
    public void loadSnippetPage(@NonNull OAX oax,
                                int initialOffset,
                                int count,
                                @Nullable CachingOptions cachingOptions,
                                @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        // Same pager as the detailed variant, passed through Pager.copy for the snippet listener's
        // type.
        listener.onResult(Pager.copy(createPager(initialOffset, count)));
    }

    /**
     * An empty array rather than the base class's null, because the fixed list has no broadcast
     * that should trigger a reload.
     */
    @Override
    public IntentFilter[] getIntentFilters()
    {
        return new IntentFilter[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The base fields go first, so the Parcel constructor can read them back in the same
        // order.
        super.writeToParcel(dest, flags);

        final Bundle bundle = new Bundle();
        // The key "images" must match the one read back in the Parcel constructor.
        BundleUtils.put(bundle, "images", images);
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<ImagesOoiDataSource> CREATOR = new Parcelable.Creator<ImagesOoiDataSource>()
    {
        @Override
        public ImagesOoiDataSource createFromParcel(Parcel source)
        {
            // Discards the type ordinal that the base writeToParcel writes first, leaving the
            // parcel positioned at count.
            source.readInt();
            return new ImagesOoiDataSource(source);
        }

        @Override
        public ImagesOoiDataSource[] newArray(int size)
        {
            return new ImagesOoiDataSource[size];
        }
    };

    public ImagesOoiDataSource(Parcel parcel)
    {
        super(parcel);

        // Image's class loader lets the Bundle unparcel the Image objects; a null bundle yields an
        // empty list instead of a null field.
        final Bundle bundle = parcel.readBundle(Image.class.getClassLoader());
        images = (bundle != null) ? CollectionUtils.safeCopy(BundleUtils.getImages(bundle, "images")) : new ArrayList<>();
    }
}

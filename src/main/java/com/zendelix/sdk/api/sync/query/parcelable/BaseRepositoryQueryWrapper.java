/*
 * Reads and writes the fields that every repository query shares, through an Android Parcel, for
 * wrappers of specific query types. writeBaseData writes parent id, count, start index, excluded
 * ids, included ids, sync-state strings, two flag bytes and the filter query string, in that
 * order, and fillWithBaseData reads them back in the same order into a query builder.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class BaseRepositoryQueryWrapper<T extends RepositoryQuery> extends BaseParcelableWrapper<T> {

    public BaseRepositoryQueryWrapper(T value) {
        super(value);
    }

    public BaseRepositoryQueryWrapper(Parcel source) {
        super(source);
    }

    /**
     * Expects the parcel to be positioned at data written by writeBaseData; it only sets values on
     * the given builder and leaves building to the caller.
     */
    public void fillWithBaseData(Parcel source, RepositoryQuery.RepositoryQueryBuilder<?, ?> builder) {
        String parentId = source.readString();

        int count = source.readInt();
        int startIndex = source.readInt();

        List<String> excludedIds = new ArrayList<>();
        source.readStringList(excludedIds);

        List<String> includedIds = new ArrayList<>();
        source.readStringList(includedIds);

        List<String> syncStateStrings = new ArrayList<>();
        source.readStringList(syncStateStrings);

        Set<SyncObject.State> syncStates = new HashSet<>();
        // Each state travels as its string value and is mapped back with fromValue; removeNulls
        // then drops any null this produced before the set reaches the builder.
        for (String syncStateString : syncStateStrings) {
            syncStates.add(SyncObject.State.fromValue(syncStateString));
        }
        CollectionUtils.removeNulls(syncStates);

        // Each flag travels as one byte: writeBaseData writes 1 or 0, and any nonzero byte reads
        // back as true.
        boolean generateSuggestions = source.readByte() != 0;
        boolean useBackendIds = source.readByte() != 0;

        FilterQueryX filterQuery = FilterQueryX.builder().fillFrom(source.readString()).build();

        builder
                .parentId(parentId)
                .count(count)
                .startIndex(startIndex)
                .excludeIds(excludedIds)
                .includeIds(includedIds)
                .syncStates(syncStates)
                .generateSuggestions(generateSuggestions)
                .useBackendIds(useBackendIds)
                .filterQuery(filterQuery);
    }

    public void writeBaseData(T query, Parcel source, int flags) {
        source.writeString(query.mParentId);
        source.writeInt(query.mCount);
        source.writeInt(query.mStartIndex);
        source.writeStringList(new ArrayList<>(query.mExcludedIds));
        source.writeStringList(new ArrayList<>(query.mIncludedIds));

        Set<SyncObject.State> syncStates = query.mSyncStates;
        List<String> syncStateStrings = new ArrayList<>();
        for (SyncObject.State syncState : syncStates) {
            syncStateStrings.add(syncState.mValue);
        }
        source.writeStringList(syncStateStrings);
        source.writeByte((byte) (query.mGenerateSuggestions ? 1 : 0));
        source.writeByte((byte) (query.mUseBackendIds ? 1 : 0));

        source.writeString(query.mFilterQuery.asQueryString());
    }
}

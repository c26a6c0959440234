/*
 * Holds a page of whole objects together with its paging counts. It derives the ids the paging
 * provider asks for from those objects. Any JSON property without a mapping goes into the context
 * map through the any-setter and is written back through the any-getter.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.paging.IdDataProvider;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A block of whole objects ("contents") instead of ids, with "numFound", "startIndex" and
 * "remaining"; any other property goes into the context data.
 */
public abstract class BaseIdDataListAnswer<T extends Identifiable> extends BaseAnswer implements IdDataProvider.IdDataListResponse<T> {

    private final List<T> mData;
    private final int mTotalCount;
    private final int mStartIndex;
    private final int mRemaining;
    private final Map<String, Object> mContextData = new HashMap<>();

    protected BaseIdDataListAnswer(List<T> data, List<Error> errors, Integer numFound, Integer startIndex, Integer remaining) {
        super(errors);
        mData = CollectionUtils.safeCopy(data);
        // A missing numFound falls back to this page's size, so 20 items without a total report a
        // total of 20. A missing startIndex or remaining becomes 0.
        mTotalCount = numFound != null ? numFound : mData.size();
        mStartIndex = startIndex != null ? startIndex : 0;
        mRemaining = remaining != null ? remaining : 0;
    }

    @Override
    @JsonProperty("contents")
    public List<T> getData() {
        return mData;
    }

    @Override
    @JsonIgnore
    public List<String> getIds() {
        // Rebuilt on each call in data order; an item whose id is null adds null.
        List<String> ids = new ArrayList<>(mData.size());
        for (T item : mData) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Override
    @JsonProperty("numFound")
    public int getTotalCount() {
        return mTotalCount;
    }

    @Override
    @JsonProperty("startIndex")
    public int getStartIndex() {
        return mStartIndex;
    }

    @Override
    @JsonProperty("remaining")
    public int getRemaining() {
        return mRemaining;
    }

    @Override
    @JsonAnyGetter
    public Map<String, Object> getContextData() {
        return mContextData;
    }

    @JsonAnySetter
    public void set(String key, Object value) {
        // A property that is explicitly null in the JSON removes an earlier value and is not
        // stored.
        if (value == null) {
            mContextData.remove(key);
        } else {
            mContextData.put(key, value);
        }
    }
}

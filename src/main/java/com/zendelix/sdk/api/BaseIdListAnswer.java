package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page of ids: the ids, how many there are in all, where the page starts and how many follow.
 * Further members of the body are kept as context data.
 */
public abstract class BaseIdListAnswer extends BaseAnswer implements IdListResponse {

    private final List<IdObject> mContents;
    private final int mTotalCount;
    private final int mStartIndex;
    private final int mRemaining;
    private final Map<String, Object> mContextData = new HashMap<>();

    /**
     * A missing total counts the contents; missing start and remaining are 0.
     */
    protected BaseIdListAnswer(List<IdObject> contents, List<Error> errors, Integer numFound, Integer startIndex, Integer remaining) {
        super(errors);
        mContents = CollectionUtils.safeCopy(contents);
        mTotalCount = numFound != null ? numFound : mContents.size();
        mStartIndex = startIndex != null ? startIndex : 0;
        mRemaining = remaining != null ? remaining : 0;
    }

    @JsonProperty("contents")
    public List<IdObject> getContents() {
        return mContents;
    }

    @JsonIgnore
    public List<String> getIds() {
        return CollectionUtils.asIdList(mContents);
    }

    @JsonProperty("numFound")
    public int getTotalCount() {
        return mTotalCount;
    }

    @JsonProperty("startIndex")
    public int getStartIndex() {
        return mStartIndex;
    }

    @JsonProperty("remaining")
    public int getRemaining() {
        return mRemaining;
    }

    @JsonAnyGetter
    public Map<String, Object> getContextData() {
        return mContextData;
    }

    /**
     * Stores a context value; null removes it.
     */
    public void set(String key, Object value) {
        if (value == null) {
            mContextData.remove(key);
        } else {
            mContextData.put(key, value);
        }
    }
}

/*
 * Holds one search result: id objects, errors and paging counts (passed to the base class), plus
 * filter suggestions and the query that was issued. Jackson builds it through Builder, which also
 * collects properties that match no named setter. The constructor hands those extra properties to
 * set, one by one. getContextData adds the suggestions and the query back under fixed keys so that
 * serialization writes them out. newBuilder starts a Builder from an existing answer, including
 * its context data, so a changed copy can be built.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.BaseIdListAnswer;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of {@link IdObject}s.
 */
@JsonDeserialize(builder = SearchIdListAnswer.Builder.class)
public class SearchIdListAnswer extends BaseIdListAnswer implements ApiResponse<SearchIdListAnswer> {

    /**
     * Additional context data keys for filter suggestions
     */
    public static String CONTEXT_DATA_KEY_FILTER_SUGGESTIONS = "filterSuggestions";

    /**
     * Additional context data key holding the used {@link GetQuery}.
     */
    public static String CONTEXT_DATA_KEY_USED_QUERY = "usedQuery";

    private final List<FilterSuggestion> mFilterSuggestions;

    private final GetQuery mUsedQuery;

    private SearchIdListAnswer(Builder builder) {
        super(builder.mContents, builder.mErrors, builder.mNumFound, builder.mStartIndex, builder.mRemaining);

        mFilterSuggestions = CollectionUtils.safeCopy(builder.mFilterSuggestions);
        mUsedQuery = builder.mUsedQuery;

        // Additional fields stay null when neither Jackson nor the caller ever called Builder.set,
        // so this loop is skipped.
        if (builder.mAdditionalFields != null) {
            for (Map.Entry<String, Object> entry : builder.mAdditionalFields.entrySet()) {
                set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Simple builder for {@link SearchIdListAnswer}.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<SearchIdListAnswer> get() {
        // Satisfies ApiResponse by returning this single answer wrapped as a list.
        return CollectionUtils.wrap(this);
    }

    /**
     * @see Builder#filterSuggestions(List)
     */
    @JsonIgnore
    public List<FilterSuggestion> getFilterSuggestions() {
        return mFilterSuggestions;
    }

    /**
     * The {@link GetQuery} that was used to issue the request.
     */
    @JsonIgnore
    public GetQuery getUsedQuery() {
        return mUsedQuery;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    @JsonAnyGetter
    public Map<String, Object> getContextData() {
        // The base class may return null; a new HashMap is used then so the puts below have a
        // target.
        Map<String, Object> map = super.getContextData();
        if (map == null) {
            map = new HashMap<>();
        }

        // No key is added for an empty list, so an answer with no suggestions writes no
        // filterSuggestions entry.
        if (!mFilterSuggestions.isEmpty()) {
            // Stored as an array rather than as the list itself.
            map.put(CONTEXT_DATA_KEY_FILTER_SUGGESTIONS, mFilterSuggestions.toArray(new FilterSuggestion[0]));
        }
        if (mUsedQuery != null) {
            map.put(CONTEXT_DATA_KEY_USED_QUERY, mUsedQuery);
        }

        return map;
    }

    public static final class Builder {

        private List<IdObject> mContents;
        private List<BaseAnswer.Error> mErrors;
        private Integer mNumFound;
        private Integer mStartIndex;
        private Integer mRemaining;
        private List<FilterSuggestion> mFilterSuggestions;
        private GetQuery mUsedQuery;
        /**
         * Properties that matched no named setter, keyed by JSON name; null until the first set
         * call or a copy with context data.
         */
        public Map<String, Object> mAdditionalFields;

        public Builder() {
        }

        public Builder(SearchIdListAnswer search) {
            mContents = CollectionUtils.safeCopy(search.getContents());
            mErrors = CollectionUtils.safeCopy(search.getErrors());
            mNumFound = search.getTotalCount();
            mStartIndex = search.getStartIndex();
            mRemaining = search.getRemaining();
            mFilterSuggestions = CollectionUtils.safeCopy(search.mFilterSuggestions);
            mUsedQuery = search.mUsedQuery;

            // The copied map also holds the filterSuggestions and usedQuery entries that
            // getContextData adds, so they reach the new answer both as fields and as additional
            // entries.
            final Map<String, Object> contextData = search.getContextData();
            // A null or empty map leaves the field null instead of an empty map.
            mAdditionalFields = contextData == null || contextData.isEmpty() ? null : new HashMap<>(contextData);
        }

        /**
         * Jackson calls this for each property without a matching setter. A null value removes the
         * key, so "x"=1 followed by "x"=null leaves no "x".
         */
        @JsonAnySetter
        public Builder set(String name, Object value) {
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            if (value == null) {
                mAdditionalFields.remove(name);
            } else {
                mAdditionalFields.put(name, value);
            }

            return this;
        }

        public SearchIdListAnswer build() {
            return new SearchIdListAnswer(this);
        }

        /**
         * The JsonProperty names below are the JSON field names read during deserialization.
         */
        @JsonProperty("contents")
        public Builder contents(List<IdObject> contents) {
            this.mContents = contents;
            return this;
        }

        @JsonProperty("errors")
        public Builder errors(List<BaseAnswer.Error> errors) {
            this.mErrors = errors;
            return this;
        }

        /**
         * Filter suggestions based on the current search query.
         *
         * @see FilterSuggestion
         */
        @JsonProperty("filterSuggestions")
        public Builder filterSuggestions(List<FilterSuggestion> filterSuggestions) {
            this.mFilterSuggestions = filterSuggestions;
            return this;
        }

        /**
         * The number of found items, depending on the current {@link GetQuery}.
         */
        @JsonProperty("numFound")
        public Builder numFound(Integer numFound) {
            this.mNumFound = numFound;
            return this;
        }

        /**
         * The number of items remaining starting at {@code startIndex}.
         */
        @JsonProperty("remaining")
        public Builder remaining(Integer remaining) {
            this.mRemaining = remaining;
            return this;
        }

        /**
         * The index of the first item in the list.
         */
        @JsonProperty("startIndex")
        public Builder startIndex(Integer startIndex) {
            this.mStartIndex = startIndex;
            return this;
        }

        /**
         * Context data: The {@link GetQuery} that was used to issue the request.
         */
        public Builder usedQuery(GetQuery getQuery) {
            // Has no JsonProperty annotation, so a JSON usedQuery field goes to set rather than
            // here.
            this.mUsedQuery = getQuery;
            return this;
        }
    }
}

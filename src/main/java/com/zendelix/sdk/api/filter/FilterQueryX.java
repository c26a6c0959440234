/*
 * Filter query whose type parameter holds a set of SearchType raw values instead of a single
 * FilterType, so one query can span several content types. Builders copy from any FilterQuery and,
 * unlike the typed subclasses, never set a type on their own; types come only from the types and
 * type setters or from the copied source. apply ignores the action, so dispatch through
 * FilterQueryAction does nothing for this class.
 */
package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Filter query whose types are search types.
 */
public class FilterQueryX extends FilterQuery {

    private FilterQueryX(Builder builder) {
        super(builder);
    }

    @Override
    public FilterQueryX newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new FilterQueryX.Builder(this);
    }

    public static Builder newBuilder(FilterQuery orig) {
        // Round-trips through the query string, so the source's type value is kept as raw text and
        // later read through getTypes.
        return FilterQueryX.builder().fillFrom(orig.asQueryString());
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
        /* Intentionally does nothing. */
    }

    public Set<SearchType> getTypes() {
        // Reads the same "type" key that FilterQuery.getType uses, mapping each stored raw value
        // through SearchType.from.
        return getTypedValuesSet(FilterQuery.ParameterName.TYPE.mRawValue, SearchType::from);
    }

    public static class Builder extends FilterQuery.FilterQueryBuilder<Builder, FilterQueryX> {

        public Builder() {}

        public Builder(FilterQuery orig) {
            super(orig);
        }

        @Override
        public FilterQueryX build() {
            return new FilterQueryX(this);
        }

        public Builder types(SearchType... types) {
            // The varargs go into a HashSet, so duplicates merge and order is not kept; a null
            // array is passed on as null.
            return types(types != null ? new HashSet<>(Arrays.asList(types)) : null);
        }

        public Builder types(Set<SearchType> types) {
            // Each type is written as its raw value under the "type" key; a null set is passed on
            // to set as null.
            return set(FilterQuery.ParameterName.TYPE.mRawValue, types, t -> t.mRawValue);
        }

        public Builder type(SearchType type) {
            return types(type != null ? CollectionUtils.wrapInSet(type) : null);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}

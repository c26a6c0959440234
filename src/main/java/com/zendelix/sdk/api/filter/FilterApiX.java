package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.objects.search.SearchIdListAnswer;
import com.zendelix.sdk.objects.search.SearchType;

import java.util.HashSet;
import java.util.Set;

/**
 * Extensions to the FilterApi.
 *
 * Filter id requests are forwarded to the search endpoint unless the query has exactly one type that can be
 * mapped to a FilterType.
 */
public class FilterApiX extends FilterApi {

    /**
     * Search suggestions depend on the type count. With exactly one type the suggestions are
     * categories. With none or several they are content types to narrow down to.
     */
    private static SearchQuery convertQuery(FilterQuery query) {
        SearchQuery converted = SearchQuery.builder().fillFrom(query).dropUnknown().build();

        final Set<SearchType> types = converted.getTypes();
        if (types != null && types.size() == 1) {
            return converted.newBuilder().suggestType(SearchQuery.SuggestType.CATEGORY).build();
        } else {
            return converted.newBuilder().suggestType(SearchQuery.SuggestType.CONTENT_TYPE).build();
        }
    }

    /**
     * Returns false only if the query has exactly one type and that type can be mapped to a FilterType.
     */
    private static boolean shouldBeForwardedToSearchEndpoint(FilterQuery filterQuery) {

        // A FilterQueryX may carry several search types. Every other query carries at most one
        // FilterType, converted here through its OoiType.
        final Set<SearchType> searchTypes = new HashSet<>();
        if (filterQuery instanceof FilterQueryX) {
            Set<SearchType> types = ((FilterQueryX) filterQuery).getTypes();
            if (types != null) {
                searchTypes.addAll(types);
            }
        } else {
            FilterType filterType = filterQuery.getType();
            if (filterType != null) {
                searchTypes.add(SearchType.from(filterType.asOoiType()));
            }
        }

        // Forwards when there is no type, more than one, or a single type with no FilterType. For
        // example, a FilterQueryX with tour and poi is forwarded, while one with only tour stays
        // on the filter endpoint.
        return searchTypes.size() != 1 || FilterType.from(searchTypes.iterator().next().asOoiType()) == null;
    }

    public FilterApiX(OABase oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> filterIdsRequest(FilterQuery query, CachingOptions cachingOptions) {
        // Forwarded queries are answered by the search endpoint with the same caching options.
        if (shouldBeForwardedToSearchEndpoint(query)) {
            return getOA().search().findIds(convertQuery(query), cachingOptions);
        }

        return super.filterIdsRequest(query, cachingOptions);
    }
}

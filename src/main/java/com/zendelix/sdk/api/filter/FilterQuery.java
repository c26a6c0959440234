/*
 * Abstract base for typed filter queries that keep every setting as a named string parameter of a
 * GET query: builders write them with set and remove, and the query reads them back through typed
 * getters, with each ParameterName raw value as the key both sides share. builderFor picks the
 * concrete subclass builder for a FilterType, and newBlockQuery derives page queries by changing
 * only count and startIndex. Activity scale settings are stored as a collection of
 * "(group:difficulty,searchable)" tokens, with builder helpers that replace one group's token and
 * a getter that parses them into a map.
 */
package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.paging.IdBlockQuery;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Helper class to compose filter queries.
 *
 * The construction is usually built like this:
 * <pre>
 *    Query query = FilterQuery.builderFor(FilterType.POI)
 *                  .count(20)
 *                  .build();
 * </pre>
 */
public abstract class FilterQuery extends GetQuery implements IdBlockQuery<FilterQuery> {

    /**
     * Each constant's raw value is the query-string key used by both the builder setters and the
     * getters below.
     */
    public enum ParameterName {

        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox"),
        REGIONS("regions"),
        CATEGORIES("categories"),
        LATITUDE("lat"),
        LONGITUDE("lng"),
        QUANTITY_FORMAT("qFormat"),
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus");

        public final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Linear search by exact raw value; unknown or null text yields null rather than an
         * exception.
         */
        public static ParameterName from(String rawValue) {
            for (ParameterName parameter : values()) {
                if (parameter.mRawValue.equals(rawValue)) {
                    return parameter;
                }
            }

            return null;
        }
    }

    public enum QuantityFormat {

        METRIC("metric"),

        IMPERIAL("imperial");

        public final String mRawValue;

        QuantityFormat(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns null for any other text, so getQuantityFormat gives null when the stored value
         * is neither "metric" nor "imperial".
         */
        public static QuantityFormat from(String rawValue) {
            for (QuantityFormat parameter : values()) {
                if (parameter.mRawValue.equals(rawValue)) {
                    return parameter;
                }
            }

            return null;
        }
    }

    /**
     * Self-typed builder: T is the concrete builder so chained setters keep its type, and V is the
     * query type it builds.
     */
    public abstract static class FilterQueryBuilder<T extends FilterQueryBuilder<T, V>, V extends FilterQuery> extends GetQueryBuilder<T, V> {

        private Set<String> dropActivityScaleDifficultiesGroupId(String text, String groupId) {
            // The lookahead rejects commas followed by a closing bracket before any opening one,
            // i.e. commas inside a group; e.g. "(a:1,x),(b:2,y)" splits into "(a:1,x)" and
            // "(b:2,y)".
            final String[] current = text.split(",(?![^(\\[]*[])])"); // Regex to split by comma but not between braces
            // LinkedHashSet keeps the stored token order and merges duplicate tokens.
            Set<String> newSet = new LinkedHashSet<>(Arrays.asList(current));

            // Remove all difficulties from the given group
            for (Iterator<String> iterator = newSet.iterator(); iterator.hasNext(); ) {
                String diff = iterator.next();
                // Matching on the "(groupId:" prefix removes every token of that group, and the
                // colon keeps group "a" from also removing "(ab:...)".
                if (diff.startsWith(String.format(Locale.ENGLISH, "(%s:", groupId))) {
                    iterator.remove();
                }
            }

            return newSet;
        }

        public FilterQueryBuilder() {}

        public FilterQueryBuilder(GetQuery orig) {
            super(orig);
        }

        public T categories(String... categories) {
            // The varargs go into a HashSet, so duplicates merge and order is not kept; a null
            // array is passed on as null.
            return categories(categories != null ? new HashSet<>(Arrays.asList(categories)) : null);
        }

        public T categories(Set<String> categories) {
            return set(ParameterName.CATEGORIES.mRawValue, categories);
        }

        public T fullyTranslatedLanguages(String... languages) {
            return fullyTranslatedLanguages(languages != null ? new HashSet<>(Arrays.asList(languages)) : null);
        }

        public T fullyTranslatedLanguages(Set<String> languages) {
            return set(ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue, languages);
        }

        public T regions(String... regions) {
            return regions(regions != null ? new HashSet<>(Arrays.asList(regions)) : null);
        }

        public T regions(Set<String> regions) {
            return set(ParameterName.REGIONS.mRawValue, regions);
        }

        /**
         * Applying a suggestion toggles it: a parameter is removed when its invert flag differs
         * from the suggestion's active state and added otherwise; e.g. active=true, invert=false
         * removes the value, active=false, invert=false adds it, and invert=true reverses both.
         */
        public T apply(FilterSuggestion filterSuggestion) {
            if (filterSuggestion == null) {
                return self();
            }

            for (Parameter parameter : filterSuggestion.getParameters()) {
                if (parameter.isInvert() != filterSuggestion.isActive()) {
                    if (parameter.getType() == Parameter.Type.MULTI_VALUE) {
                        // Multi-value parameters lose only this one value; single-value parameters
                        // are cleared by setting null.
                        removeMultiValueParameterValue(parameter.getName(), parameter.getValue());
                    } else {
                        set(parameter.getName(), (String) null);
                    }
                } else {
                    if (parameter.getType() == Parameter.Type.MULTI_VALUE) {
                        addMultiValueParameterValue(parameter.getName(), parameter.getValue());
                    } else {
                        set(parameter.getName(), parameter.getValue());
                    }
                }
            }

            return self();
        }

        /**
         * Clears the bounding box parameter if the given bounding box is {@code null} or invalid.
         */
        public T boundingBox(BoundingBox boundingBox) {
            if (boundingBox != null && boundingBox.isValid()) {
                // Coordinates are stored as west longitude, south latitude, east longitude, north
                // latitude, the order getBoundingBox reads them back in.
                return set(ParameterName.BOUNDING_BOX.mRawValue,
                        Arrays.asList(
                                boundingBox.getSouthWest().getLongitude(),
                                boundingBox.getSouthWest().getLatitude(),
                                boundingBox.getNorthEast().getLongitude(),
                                boundingBox.getNorthEast().getLatitude()),
                        new UriBuilder.StringConverter<Double>() {
                            @Override
                            public String asString(Double value) {
                                // Double.toString may use exponent form, e.g. 0.0001 becomes
                                // "1.0E-4", which Double.parseDouble reads back in getBoundingBox.
                                return Double.toString(value);
                            }
                        });
            } else {
                return remove(ParameterName.BOUNDING_BOX.mRawValue);
            }
        }

        public T category(String category) {
            return categories(category != null ? CollectionUtils.wrapInSet(category) : null);
        }

        public T count(int count) {
            return set(ParameterName.COUNT.mRawValue, count);
        }

        public T fullyTranslatedLanguage(String language) {
            return fullyTranslatedLanguages(language != null ? CollectionUtils.wrapInSet(language) : null);
        }

        public T quantityFormat(QuantityFormat quantityFormat) {
            // Requires a non-null format, since its raw value is read directly.
            return set(ParameterName.QUANTITY_FORMAT.mRawValue, quantityFormat.mRawValue);
        }

        public T query(String query) {
            return set(ParameterName.QUERY.mRawValue, query);
        }

        public T region(String region) {
            return regions(region != null ? CollectionUtils.wrapInSet(region) : null);
        }

        public T startIndex(int startIndex) {
            return set(ParameterName.START_INDEX.mRawValue, startIndex);
        }

        public T type(FilterType type) {
            // A null type stores null under the type key.
            return set(ParameterName.TYPE.mRawValue, type != null ? type.mRawValue : null);
        }

        public T boundingBox(ApiLocation southWest, ApiLocation northEast) {
            return boundingBox(new BoundingBox(southWest, northEast));
        }

        public T boundingBox(double westLongitude, double southLatitude, double eastLongitude, double northLatitude) {
            // Arguments come as west, south, east, north, while ApiLocation takes latitude first,
            // hence the swapped pairs.
            return boundingBox(new ApiLocation(southLatitude, westLongitude), new ApiLocation(northLatitude, eastLongitude));
        }

        /**
         * Sets an activity scale parameter value, replacing any previous value of the same group.
         *
         * @param scaleParameterName the name of the activity scale parameter
         * @param scaleValue         the group id of the value
         * @param difficultyValue    the difficulty value
         * @param searchableValue    the searchable value
         */
        public T addActivityScaleParameterValue(String scaleParameterName, String scaleValue, String difficultyValue, String searchableValue) {
            // E.g. scaleValue "g1", difficultyValue "3", searchableValue "true" gives the token
            // "(g1:3,true)".
            String newValue = String.format(Locale.ENGLISH, "(%s:%s,%s)", scaleValue, difficultyValue, searchableValue);

            // With an existing value, its tokens are split, every token of this group dropped and
            // the new one appended, so the group ends with exactly this entry while other groups
            // stay as they were.
            if (has(scaleParameterName)) {
                Set<String> newSet = dropActivityScaleDifficultiesGroupId(get(scaleParameterName), scaleValue);
                newSet.add(newValue);
                set(scaleParameterName, newSet);
            } else {
                set(scaleParameterName, newValue);
            }

            return self();
        }

        public T removeActivityScaleParameterValue(String scaleParameterName, String scaleValue) {
            if (has(scaleParameterName)) {
                // Nothing happens when the parameter is absent; dropping the last token stores an
                // empty set.
                Set<String> newSet = dropActivityScaleDifficultiesGroupId(get(scaleParameterName), scaleValue);
                set(scaleParameterName, newSet);
            }

            return self();
        }
    }

    /**
     * Which kind of filter should be performed? A POI, or tour search?
     */
    public static FilterQueryBuilder<?, ? extends FilterQuery> builderFor(FilterType filterType) {
        // A null filterType makes the switch throw NullPointerException, and any type without a
        // case here returns null, so callers need to check the result.
        switch (filterType) {
            case TOUR:
                return TourFilterQuery.builder();
            case POI:
                return PoiFilterQuery.builder();
            case CONDITION:
                return ConditionFilterQuery.builder();
            case EVENT:
                return EventFilterQuery.builder();
            case LODGING:
                return LodgingFilterQuery.builder();
            case OFFER:
                return OfferFilterQuery.builder();
            case STORY:
                return StoryFilterQuery.builder();
            case SKIRESORT:
                return SkiResortFilterQuery.builder();
            case LITERATURE:
                return LiteratureFilterQuery.builder();
            case HUT:
                return HutFilterQuery.builder();
            case CHALLENGE:
                return ChallengeFilterQuery.builder();
            case TEAM_ACTIVITY:
                return TeamActivityFilterQuery.builder();
            default:
                return null;
        }
    }

    public Map<String, Pair<String, String>> getActivityScaleValues(String scaleParameterName) {
        // A null value list gives null, while tokens that fail to parse are just skipped, which
        // can leave an empty map.
        List<String> scaleValues = getStringValues(scaleParameterName);
        if (scaleValues == null) {
            return null;
        }

        Map<String, Pair<String, String>> map = new LinkedHashMap<>();

        // Values have the form "(groupId:difficultyValue,searchableValue)"
        for (String scaleValue : scaleValues) {
            // Tokens not wrapped in parentheses are ignored; e.g. "(g1:3,true)" becomes
            // "g1:3,true", splits into "g1" and "3,true", then into "3" and "true", and maps g1 to
            // (3, true), while an extra colon or comma in any part changes a count and skips the
            // token.
            if (scaleValue.startsWith("(") && scaleValue.endsWith(")")) {
                scaleValue = scaleValue.substring(1, scaleValue.length() - 1);
                final String[] items = scaleValue.split(":");
                if (items.length != 2) {
                    continue;
                }

                final String groupId = items[0];
                scaleValue = items[1];

                final String[] scaleValueArray = scaleValue.split(",");
                if (scaleValueArray.length != 2) {
                    continue;
                }

                final String difficultyValue = scaleValueArray[0];
                final String searchableValue = scaleValueArray[1];

                // Catches empty parts such as ":3,true", which split into an empty group id.
                if (groupId.isEmpty() || difficultyValue.isEmpty() || searchableValue.isEmpty()) {
                    continue;
                }

                // A later token with the same group id replaces the earlier pair but keeps the
                // position of its first appearance in the LinkedHashMap.
                map.put(groupId, new Pair<>(difficultyValue, searchableValue));
            }
        }

        return map;
    }

    public BoundingBox getBoundingBox() {
        // An unparsable entry prints its stack trace and becomes a null element.
        List<Double> doubles = getTypedValues(ParameterName.BOUNDING_BOX.mRawValue, new StringParser<Double>() {
            @Override
            public Double parse(String s) {
                try {
                    return Double.parseDouble(s);
                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                    return null;
                }
            }
        });

        // Anything other than exactly four values yields null; since the list is west longitude,
        // south latitude, east longitude, north latitude, indices 1 and 0 then 3 and 2 form the
        // latitude-first ApiLocation pairs.
        if (doubles == null || doubles.size() != 4) {
            return null;
        }

        return BoundingBox.builder()
                .southWest(new ApiLocation(doubles.get(1), doubles.get(0)))
                .northEast(new ApiLocation(doubles.get(3), doubles.get(2)))
                .build();
    }

    public Set<String> getCategories() {
        return getStringValuesSet(ParameterName.CATEGORIES.mRawValue);
    }

    @Override
    public int getCount() {
        return getIntValue(ParameterName.COUNT.mRawValue);
    }

    public Set<String> getFullyTranslatedLanguages() {
        return getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue);
    }

    public QuantityFormat getQuantityFormat() {
        return QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.mRawValue));
    }

    public String getQuery() {
        return getStringValue(ParameterName.QUERY.mRawValue);
    }

    public Set<String> getRegions() {
        return getStringValuesSet(ParameterName.REGIONS.mRawValue);
    }

    public int getStartIndex() {
        return getIntValue(ParameterName.START_INDEX.mRawValue);
    }

    public FilterType getType() {
        return FilterType.from(getStringValue(ParameterName.TYPE.mRawValue));
    }

    public FilterQuery(FilterQueryBuilder<?, ? extends FilterQuery> builder) {
        super(builder);
    }

    @Override
    public FilterQuery newBlockQuery(int count, int startIndex) {
        // Every other parameter is carried over; e.g. count 20 with startIndex 40 asks for the
        // third page of 20.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public abstract FilterQueryBuilder<?, ? extends FilterQuery> newBuilder();

    /**
     * Apply this filter query to a filter query action.
     *
     * @param action The filter query action on which the filter query should be applied.
     */
    public abstract void apply(FilterQueryAction action);
}

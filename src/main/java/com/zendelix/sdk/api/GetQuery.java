package com.zendelix.sdk.api;

import com.zendelix.sdk.utils.UriBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The query parameters of a GET request, kept as strings in insertion order. A parameter with
 * several values holds them joined with commas.
 */
public abstract class GetQuery {

    private static final String SEPARATOR = ",";

    private final Map<String, String> mParameters;

    private final Set<String> mRemovedParameters;

    public interface StringParser<T> {

        T parse(String value);
    }

    protected GetQuery(GetQueryBuilder<?, ?> builder) {
        mParameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.mParameters));
        mRemovedParameters = builder.mRemovedParameters != null ? Collections.unmodifiableSet(new LinkedHashSet<>(builder.mRemovedParameters)) : Collections.<String>emptySet();
    }

    /**
     * The names of the parameters that were explicitly removed while building.
     */
    public Set<String> getRemovedParameters() {
        return mRemovedParameters;
    }

    /**
     * Appends every parameter as a query parameter.
     */
    public UriBuilder appendAsParams(UriBuilder uriBuilder) {
        for (Map.Entry<String, String> entry : mParameters.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return uriBuilder;
    }

    public <T> Set<T> getTypedValuesSet(String key, StringParser<T> parser) {
        List<T> values = getTypedValues(key, parser);
        return values != null ? new LinkedHashSet<>(values) : null;
    }

    /**
     * The parameter as a boolean, false when it is missing.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = mParameters.get(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public abstract GetQueryBuilder<?, ?> newBuilder();

    public Map<String, String> getParameters() {
        return mParameters;
    }

    public boolean has(String key) {
        return mParameters.containsKey(key);
    }

    public String getStringValue(String key) {
        return mParameters.get(key);
    }

    /**
     * The comma-separated values of the parameter, or null when it is not set.
     */
    public List<String> getStringValues(String key) {
        String value = mParameters.get(key);
        if (value == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (String token : value.split(SEPARATOR, -1)) {
            values.add(token);
        }
        return values;
    }

    public Set<String> getStringValuesSet(String key) {
        List<String> values = getStringValues(key);
        return values != null ? new LinkedHashSet<>(values) : null;
    }

    /**
     * The values parsed one by one; values the parser turns into null are left out.
     */
    public <T> List<T> getTypedValues(String key, StringParser<T> parser) {
        List<String> values = getStringValues(key);
        if (values == null) {
            return null;
        }
        List<T> typed = new ArrayList<>();
        for (String value : values) {
            T parsed = parser.parse(value);
            if (parsed != null) {
                typed.add(parsed);
            }
        }
        return typed;
    }

    public List<Double> getDoubleValues(String key) {
        return getTypedValues(key, value -> {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return null;
            }
        });
    }

    /**
     * The parameter as an int, -1 (not set, as the callers' counts read it) when it is missing or no number.
     */
    public int getIntValue(String key) {
        try {
            return Integer.parseInt(mParameters.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public double getDoubleValue(String key) {
        return getDoubleValue(key, 0.0);
    }

    public double getDoubleValue(String key, double defaultValue) {
        String value = mParameters.get(key);
        try {
            return value != null ? Double.parseDouble(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The parameters as "name=value&..." with encoded values, "" when there are none;
     * {@link GetQueryBuilder#fillFrom} reads it back.
     */
    public String asQueryString() {
        UriBuilder uriBuilder = new UriBuilder();
        for (Map.Entry<String, String> entry : mParameters.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        String query = uriBuilder.createQuery();
        return query != null ? query : "";
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((GetQuery) o).mParameters.equals(mParameters);
    }

    @Override
    public int hashCode() {
        return mParameters.hashCode();
    }

    public abstract static class GetQueryBuilder<T extends GetQueryBuilder<T, V>, V extends GetQuery> {

        private final Map<String, String> mParameters = new LinkedHashMap<>();

        /**
         * The names of the parameters removed while building.
         */
        protected Set<String> mRemovedParameters;

        public GetQueryBuilder() {
        }

        public GetQueryBuilder(GetQuery query) {
            mParameters.putAll(query.getParameters());
            mRemovedParameters = new LinkedHashSet<>(query.getRemovedParameters());
        }

        public abstract T self();

        public abstract V build();

        /**
         * Sets the parameter; null removes it.
         */
        public T set(String key, String value) {
            if (value == null) {
                if (mParameters.remove(key) != null) {
                    if (mRemovedParameters == null) {
                        mRemovedParameters = new LinkedHashSet<>();
                    }
                    mRemovedParameters.add(key);
                }
            } else {
                mParameters.put(key, value);
            }
            return self();
        }

        public T set(String key, int value) {
            return set(key, String.valueOf(value));
        }

        public T set(String key, long value) {
            return set(key, String.valueOf(value));
        }

        public T set(String key, double value) {
            return set(key, String.valueOf(value));
        }

        public T set(String key, boolean value) {
            return set(key, String.valueOf(value));
        }

        public T set(String key, Collection<String> values) {
            return set(key, values, value -> value);
        }

        /**
         * Sets the values joined with commas; a null collection removes the parameter.
         */
        public <X> T set(String key, Collection<X> values, UriBuilder.StringConverter<X> converter) {
            if (values == null) {
                return set(key, (String) null);
            }
            List<String> tokens = new ArrayList<>();
            for (X value : values) {
                tokens.add(converter.asString(value));
            }
            return set(key, String.join(SEPARATOR, tokens));
        }

        public T remove(String key) {
            return set(key, (String) null);
        }

        /**
         * Removes every parameter whose name is not in {@code keep}.
         */
        public T removeExcept(Set<String> keep) {
            for (String key : new ArrayList<>(mParameters.keySet())) {
                if (!keep.contains(key)) {
                    remove(key);
                }
            }
            return self();
        }

        /**
         * Adds the parameters of another query.
         */
        public T fillFrom(GetQuery query) {
            if (query != null) {
                mParameters.putAll(query.getParameters());
            }
            return self();
        }

        public boolean has(String key) {
            return mParameters.containsKey(key);
        }

        public String getStringValue(String key) {
            return mParameters.get(key);
        }

        public String get(String key) {
            return mParameters.get(key);
        }

        /**
         * Adds the value to a multi-value parameter unless it is there already.
         */
        public T addMultiValueParameterValue(String key, String value) {
            Set<String> values = values(key);
            values.add(value);
            return set(key, values);
        }

        public T removeMultiValueParameterValue(String key, String value) {
            Set<String> values = values(key);
            values.remove(value);
            return set(key, values.isEmpty() ? null : values);
        }

        private Set<String> values(String key) {
            Set<String> values = new LinkedHashSet<>();
            String joined = mParameters.get(key);
            if (joined != null) {
                for (String token : joined.split(SEPARATOR, -1)) {
                    values.add(token);
                }
            }
            return values;
        }

        /**
         * Adds the parameters of a query string as written by {@link GetQuery#asQueryString()}.
         */
        public T fillFrom(String queryString) {
            if (queryString != null) {
                mParameters.putAll(UriBuilder.parseQuery(queryString));
            }
            return self();
        }
    }
}

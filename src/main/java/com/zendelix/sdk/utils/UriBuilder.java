package com.zendelix.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper that builds an {@code URI} from the supplied parts using a
 * fluent builder-like interface.
 */
public final class UriBuilder {

    private String mAuthority;

    private final List<String> mPathComponents = new ArrayList<>();

    private final Map<String, String> mQueryParameters = new LinkedHashMap<>();

    private String mScheme;

    public interface StringConverter<T> {

        String asString(T obj);

    }

    public UriBuilder appendEmptyPathSegment() {
        // Adds an empty segment, which appendPath would drop. For example, segment a followed by
        // an empty segment gives the path "/a/".
        mPathComponents.add("");
        return this;
    }

    /**
     * Appends a path segment to the end of the URI.
     */
    public UriBuilder appendPath(String pathSegment) {
        if (pathSegment != null && !pathSegment.isEmpty()) {
            mPathComponents.add(pathSegment);
        }
        return this;
    }

    /**
     * Adds a query parameter.
     */
    public UriBuilder appendQueryParameter(String name, String value) {
        // Putting an existing name replaces its value but keeps its original position in the
        // query. A null value is kept here and skipped later by createQuery.
        mQueryParameters.put(name, value);
        return this;
    }

    public UriBuilder authority(String authority) {
        mAuthority = authority;
        return this;
    }

    /**
     * Creates the URI with the given parameters.
     */
    public URI build() {
        try {
            // Scheme and authority must both be set first, since concat on or with null throws
            // NullPointerException, which the catch below does not handle.
            String result = mScheme.concat("://").concat(mAuthority);

            String path = createPath();
            if (path != null) {
                result = result.concat(path);
            }

            String query = createQuery();
            if (query != null) {
                result = result.concat("?").concat(query);
            }

            return new URI(result);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Reached only when the assembled string isn't a valid URI, for example when a path
        // segment holds a raw space, because segments are not encoded.
        return null;
    }

    public UriBuilder clearQuery() {
        mQueryParameters.clear();
        return this;
    }

    /**
     * Removes a path segment from the URI.
     */
    public UriBuilder removePath(String pathSegment) {
        // Removes only the first segment equal to the argument; later duplicates stay.
        mPathComponents.remove(pathSegment);
        return this;
    }

    public UriBuilder removeQueryParameter(String name) {
        mQueryParameters.remove(name);
        return this;
    }

    public UriBuilder scheme(String scheme) {
        mScheme = scheme;
        return this;
    }

    private String createPath() {
        if (!mPathComponents.isEmpty()) {
            // For example, segments v1 and items give "/v1/items". Returning null when there are
            // no segments lets build skip the path.
            return "/".concat(joinTokens("/", mPathComponents));
        }
        return null;
    }

    public String createQuery() {
        if (!mQueryParameters.isEmpty()) {
            final List<String> queryParameters = new ArrayList<>();

            for (Map.Entry<String, String> entry : mQueryParameters.entrySet()) {
                String key = entry.getKey();
                // Values are raw text and are encoded once, e.g. "a b" gives "a+b" and "+49" gives
                // "%2B49". Null values are skipped, and keys stay unencoded.
                String value = encode(entry.getValue());
                if (value != null) {
                    queryParameters.add(key.concat("=").concat(value));
                }
            }

            return joinTokens("&", queryParameters);
        }

        return null;
    }

    public static String joinTokens(String delimiter, Iterable<String> tokens) {
        return joinTokens(delimiter, tokens, null);
    }

    /**
     * A null iterable yields an empty string. Without a converter, each token goes through
     * StringBuilder.append(Object), so a null token appears as "null". For example, "," with a and
     * b gives "a,b".
     */
    public static <T> String joinTokens(String delimiter, Iterable<T> tokens, StringConverter<T> converter) {
        StringBuilder buffer = new StringBuilder();
        if (tokens != null) {
            boolean first = true;

            for (T token : tokens) {
                if (first) {
                    first = false;
                } else {
                    buffer.append(delimiter);
                }
                buffer.append(converter != null ? converter.asString(token) : token);
            }
        }

        return buffer.toString();
    }

    public static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            final String[] pairs = query.split("&");

            for (String pair : pairs) {
                // String.split drops trailing empty parts, so "k=" gives length 1 and is skipped,
                // as are pairs without "=" or with more than one. Keys stay undecoded, matching
                // createQuery, and a repeated key keeps its last value.
                String[] split = pair.split("=");
                if (split.length == 2) {
                    String value = safeDecode(split[1]);
                    result.put(split[0], value);
                }
            }
        }
        return result;
    }

    private static String decode(String string) {
        String result = null;
        try {
            if (string != null) {
                // UTF-8 is a charset every Java platform must support, so the catch is not
                // expected to run. A null input returns null.
                result = URLDecoder.decode(string, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String encode(String string) {
        String result = null;
        try {
            if (string != null) {
                result = URLEncoder.encode(string, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decodes a string once, as createQuery encodes it once, so "%2B49" gives "+49". An invalid
     * escape such as a lone "%" keeps the raw text.
     */
    private static String safeDecode(String string) {
        try {
            return decode(string);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return string;
        }
    }

}

package com.zendelix.sdk.utils;

/**
 * Helpers for URLs entered by people, such as homepages and shop links.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * The URL with "http://" in front when it has no scheme: "www.example.org" gives
     * "http://www.example.org", "//example.org/a" gives "http://example.org/a"; URLs with a scheme
     * ("https:", "mailto:", "content:") and null stay as they are.
     */
    public static String ensureHttpUrl(String url) {
        if (url == null || url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:(?!\\d).*")) {
            return url;
        }
        return url.startsWith("//") ? "http:" + url : "http://" + url;
    }
}

/*
 * Holds one map attribution: its short text and an optional link. Value equality over both fields
 * lets BaseMap keep attributions in a set.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A copyright line of a map (e.g. "© OpenStreetMap") with the page it links to.
 */
public class AttributionEntry {

    private final String mShort;
    private final String mLink;

    @JsonCreator
    public AttributionEntry(@JsonProperty("short") String shortText, @JsonProperty("link") String link) {
        // A null short text becomes the empty string, so equals can call mShort.equals directly.
        // Example: entries read with short null and with short "" and the same link are equal. The
        // link stays nullable and is compared with Objects.equals.
        mShort = shortText != null ? shortText : "";
        mLink = link;
    }

    @JsonProperty("short")
    public String getShort() {
        return mShort;
    }

    @JsonProperty("link")
    public String getLink() {
        return mLink;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributionEntry && mShort.equals(((AttributionEntry) o).mShort) && Objects.equals(mLink, ((AttributionEntry) o).mLink);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mShort, mLink);
    }
}

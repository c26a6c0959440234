package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Map overlays a category asks for.
 */
public enum MapOverlayType {

    @JsonProperty("cycling") CYCLING("cycling"),

    @JsonProperty("mtb") MTB("mtb");

    public final String mRawValue;

    MapOverlayType(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static MapOverlayType from(String rawValue) {
        for (MapOverlayType value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

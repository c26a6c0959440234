package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What a route is computed for.
 */
public enum RoutingMode {

    @JsonProperty("activity") ACTIVITY("activity");

    public final String mRawValue;

    RoutingMode(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static RoutingMode from(String rawValue) {
        for (RoutingMode value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

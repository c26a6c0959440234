package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The engine a route was computed with.
 */
public enum RoutingEngine {

    @JsonProperty("zendelix") ZENDELIX("zendelix"),

    @JsonProperty("osrm") OSRM("osrm"),

    @JsonProperty("manual") MANUAL("manual"),

    @JsonProperty("unknown") UNKNOWN("unknown");

    public final String mRawValue;

    RoutingEngine(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static RoutingEngine from(String rawValue) {
        for (RoutingEngine value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

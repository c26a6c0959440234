package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The unit system for distances.
 */
public enum DistanceUnits {

    @JsonProperty("metric") METRIC("metric"),

    @JsonProperty("imperial") IMPERIAL("imperial");

    public final String mRawValue;

    DistanceUnits(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static DistanceUnits from(String rawValue) {
        for (DistanceUnits value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cross-country skiing techniques.
 */
public enum SkiingTechnique {

    @JsonProperty("classic") CLASSIC("classic"),

    @JsonProperty("skating") SKATING("skating");

    public final String mRawValue;

    SkiingTechnique(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static SkiingTechnique from(String rawValue) {
        for (SkiingTechnique value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A level of a weather value.
 */
public enum Importance {

    @JsonProperty("high") HIGH("high"),

    @JsonProperty("extreme") EXTREME("extreme");

    public final String mRawValue;

    Importance(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static Importance from(String rawValue) {
        for (Importance value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A compass direction, as of a slope or the wind.
 */
public enum Exposition {

    @JsonProperty("N") NORTH("N"),

    @JsonProperty("NE") NORTH_EAST("NE"),

    @JsonProperty("E") EAST("E"),

    @JsonProperty("SE") SOUTH_EAST("SE"),

    @JsonProperty("S") SOUTH("S"),

    @JsonProperty("SW") SOUTH_WEST("SW"),

    @JsonProperty("W") WEST("W"),

    @JsonProperty("NW") NORTH_WEST("NW");

    public final String mRawValue;

    Exposition(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static Exposition from(String rawValue) {
        for (Exposition value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The unit for temperatures.
 */
public enum TemperatureUnits {

    @JsonProperty("celsius") CELSIUS("celsius"),

    @JsonProperty("fahrenheit") FAHRENHEIT("fahrenheit");

    public final String mRawValue;

    TemperatureUnits(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static TemperatureUnits from(String rawValue) {
        for (TemperatureUnits value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

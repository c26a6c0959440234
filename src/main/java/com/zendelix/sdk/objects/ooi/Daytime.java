package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The part of the day an avalanche danger applies to.
 */
public enum Daytime {

    @JsonProperty("allday") ALLDAY("allday");

    public final String mRawValue;

    Daytime(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static Daytime from(String rawValue) {
        for (Daytime value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

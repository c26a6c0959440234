package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether a place or track is open.
 */
public enum OpenState {

    @JsonProperty("opened") OPENED("opened"),

    @JsonProperty("partlyOpened") PARTLY_OPENED("partlyOpened"),

    @JsonProperty("closed") CLOSED("closed"),

    @JsonProperty("unknown") UNKNOWN("unknown");

    public final String mRawValue;

    OpenState(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static OpenState from(String rawValue) {
        for (OpenState value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

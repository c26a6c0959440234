package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Features switched on for a user.
 */
public enum FeatureFlag {

    @JsonProperty("myMap") MY_MAP("myMap"),

    @JsonProperty("offlineStorage") OFFLINE_STORAGE("offlineStorage");

    public final String mRawValue;

    FeatureFlag(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static FeatureFlag from(String rawValue) {
        for (FeatureFlag value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Who can see and join a social group.
 */
public enum GroupState {

    @JsonProperty("public") PUBLIC("public"),

    @JsonProperty("private") PRIVATE("private"),

    @JsonProperty("hidden") HIDDEN("hidden");

    public final String mRawValue;

    GroupState(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static GroupState from(String rawValue) {
        for (GroupState value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

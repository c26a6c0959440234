package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the user may do with a content.
 */
public enum Permission {

    @JsonProperty("viewOf") VIEW_OF("viewOf"),

    @JsonProperty("createOf") CREATE_OF("createOf"),

    @JsonProperty("update") UPDATE("update"),

    @JsonProperty("delete") DELETE("delete"),

    @JsonProperty("publish") PUBLISH("publish");

    public final String mRawValue;

    Permission(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static Permission from(String rawValue) {
        for (Permission value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

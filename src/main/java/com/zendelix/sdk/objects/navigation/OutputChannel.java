package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Where a navigation announcement is given.
 */
public enum OutputChannel {

    @JsonProperty("ui") UI("ui"),

    @JsonProperty("speech") SPEECH("speech"),

    @JsonProperty("speechImportant") SPEECH_IMPORTANT("speechImportant"),

    @JsonProperty("watch") WATCH("watch");

    public final String mRawValue;

    OutputChannel(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static OutputChannel from(String rawValue) {
        for (OutputChannel value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

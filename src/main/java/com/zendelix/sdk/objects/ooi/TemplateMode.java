package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a track is followed as a template.
 */
public enum TemplateMode {

    @JsonProperty("navigation") NAVIGATION("navigation"),

    @JsonProperty("template") TEMPLATE("template");

    public final String mRawValue;

    TemplateMode(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static TemplateMode from(String rawValue) {
        for (TemplateMode value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether content without a translation to the user's language is shown.
 */
public enum TranslationPreference {

    @JsonProperty("showUntranslated") SHOW_UNTRANSLATED("showUntranslated"),

    @JsonProperty("hideUntranslated") HIDE_UNTRANSLATED("hideUntranslated");

    public final String mRawValue;

    TranslationPreference(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static TranslationPreference from(String rawValue) {
        for (TranslationPreference value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Facts about a hut.
 */
public enum HutInfo {

    @JsonProperty("isOfficialAvMountainHut") IS_OFFICIAL_AV_MOUNTAIN_HUT("isOfficialAvMountainHut"),

    @JsonProperty("isSeminarSuitable") IS_SEMINAR_SUITABLE("isSeminarSuitable"),

    @JsonProperty("hasWinterRoom") HAS_WINTER_ROOM("hasWinterRoom");

    public final String mRawValue;

    HutInfo(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static HutInfo from(String rawValue) {
        for (HutInfo value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

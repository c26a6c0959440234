package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Family offers of a ski resort.
 */
public enum FamilyInfo {

    @JsonProperty("hasChildLearningArea") HAS_CHILD_LEARNING_AREA("hasChildLearningArea"),

    @JsonProperty("hasChildLearningLift") HAS_CHILD_LEARNING_LIFT("hasChildLearningLift"),

    @JsonProperty("hasChildRestaurant") HAS_CHILD_RESTAURANT("hasChildRestaurant"),

    @JsonProperty("hasChildSkiSchool") HAS_CHILD_SKI_SCHOOL("hasChildSkiSchool"),

    @JsonProperty("hasKindergarten") HAS_KINDERGARTEN("hasKindergarten"),

    @JsonProperty("hasSkiKindergarten") HAS_SKI_KINDERGARTEN("hasSkiKindergarten");

    public final String mRawValue;

    FamilyInfo(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static FamilyInfo from(String rawValue) {
        for (FamilyInfo value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

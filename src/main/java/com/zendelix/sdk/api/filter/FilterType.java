/*
 * Lists the content kinds a filter can target, each with one raw string that serves as the "type"
 * query value and, through @JsonProperty, as its JSON name. The two from methods and asOoiType
 * convert between this enum, raw strings and OoiType purely by comparing raw text, so a kind maps
 * across only where both enums use the same string.
 */
package com.zendelix.sdk.api.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Enum representing all available filter types.
 */
public enum FilterType {
    @JsonProperty("tour") TOUR("tour"),
    @JsonProperty("poi") POI("poi"),
    @JsonProperty("gastro") GASTRONOMY("gastro"),
    @JsonProperty("webcam") WEBCAM("webcam"),
    @JsonProperty("condition") CONDITION("condition"),
    @JsonProperty("event") EVENT("event"),
    @JsonProperty("lodging") LODGING("lodging"),
    @JsonProperty("offer") OFFER("offer"),
    @JsonProperty("story") STORY("story"),
    @JsonProperty("skiresort") SKIRESORT("skiresort"),
    @JsonProperty("literature") LITERATURE("literature"),
    @JsonProperty("hut") HUT("hut"),
    @JsonProperty("facility") FACILITY("facility"),
    @JsonProperty("challenge") CHALLENGE("challenge"),
    @JsonProperty("socialgroup") SOCIAL_GROUP("socialgroup"),
    @JsonProperty("teamactivity") TEAM_ACTIVITY("teamactivity");

    public final String mRawValue;

    FilterType(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Case-sensitive exact match; null or unknown text gives null.
     */
    public static FilterType from(String rawValue) {
        for (FilterType contentType : values()) {
            if (contentType.mRawValue.equals(rawValue)) {
                return contentType;
            }
        }

        return null;
    }

    /**
     * A null ooiType throws NullPointerException when its raw value is read; an OoiType with no
     * FilterType of the same text yields null.
     */
    public static FilterType from(OoiType ooiType) {
        for (FilterType filterType : values()) {
            if (filterType.mRawValue.equals(ooiType.mRawValue)) {
                return filterType;
            }
        }

        return null;
    }

    /**
     * Conversion goes through the raw string only, so the result depends on OoiType having a
     * constant with the same text.
     */
    public OoiType asOoiType() {
        return OoiType.from(this.mRawValue);
    }
}

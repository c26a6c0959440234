/*
 * Lists the types that can be searched. Each constant holds the raw string used in JSON and a
 * filterable flag. The from methods match a raw string or an OoiType's raw value against each
 * constant in turn and return null when none match. asOoiType converts the other way through the
 * raw value.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The types that can be searched for.
 */
public enum SearchType {

    @JsonProperty("tour") TOUR("tour", true),

    @JsonProperty("poi") POI("poi", true),

    /**
     * The name and raw value differ: from("gastro") returns GASTRONOMY, but from("gastronomy")
     * returns null.
     */
    @JsonProperty("gastro") GASTRONOMY("gastro", true),

    @JsonProperty("webcam") WEBCAM("webcam", true),

    @JsonProperty("guide") GUIDE("guide", false),

    @JsonProperty("region") REGION("region", false),

    @JsonProperty("condition") CONDITION("condition", true),

    @JsonProperty("event") EVENT("event", true),

    @JsonProperty("lodging") LODGING("lodging", true),

    @JsonProperty("offer") OFFER("offer", true),

    @JsonProperty("story") STORY("story", true),

    @JsonProperty("skiresort") SKIRESORT("skiresort", true),

    @JsonProperty("literature") LITERATURE("literature", true),

    /**
     * BASKET is written as "list" in JSON and in from lookups.
     */
    @JsonProperty("list") BASKET("list", false),

    @JsonProperty("hut") HUT("hut", true),

    @JsonProperty("user") USER("user", false),

    @JsonProperty("organisation") ORGANIZATION("organisation", false),

    @JsonProperty("facility") FACILITY("facility", true),

    @JsonProperty("challenge") CHALLENGE("challenge", true),

    @JsonProperty("teamactivity") TEAM_ACTIVITY("teamactivity", true),

    @JsonProperty("socialgroup") SOCIAL_GROUP("socialgroup", true),

    ;

    public final String mRawValue;

    /**
     * Specifies if it makes sense to search this type with user specified filters.
     */
    public final boolean mFilterable;

    SearchType(String rawValue, boolean filterable) {
        mRawValue = rawValue;
        mFilterable = filterable;
    }

    public static SearchType from(String rawValue) {
        for (SearchType value : values()) {
            // equals is called on the constant's value, so a null argument returns null rather
            // than throwing.
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }

    public static SearchType from(OoiType ooiType) {
        for (SearchType value : values()) {
            // Reads ooiType.mRawValue directly, so a null ooiType throws NullPointerException.
            if (value.mRawValue.equals(ooiType.mRawValue)) {
                return value;
            }
        }
        return null;
    }

    public OoiType asOoiType() {
        // Looks up the OoiType with the same raw string, e.g. HUT asks OoiType.from for "hut".
        return OoiType.from(mRawValue);
    }
}

/*
 * Lists the content types with the string each one has in JSON. The @JsonProperty names control
 * how Jackson reads and writes the constants, and mRawValue holds the same string for code that
 * converts by hand through from(). Names and constants differ in several places, for example
 * "list" is BASKET, "slope" is SKI_RUN and "organisation" is ORGANIZATION, so the constant name
 * cannot stand in for the raw value.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The content types. The raw values are the "type" values of the JSON and the names used in URLs.
 */
public enum OoiType {

    @JsonProperty("tour") TOUR("tour"),

    @JsonProperty("track") TRACK("track"),

    @JsonProperty("poi") POI("poi"),

    @JsonProperty("gastro") GASTRONOMY("gastro"),

    @JsonProperty("webcam") WEBCAM("webcam"),

    @JsonProperty("region") REGION("region"),

    @JsonProperty("avalancheReport") AVALANCHE_REPORT("avalancheReport"),

    @JsonProperty("comment") COMMENT("comment"),

    @JsonProperty("condition") CONDITION("condition"),

    @JsonProperty("event") EVENT("event"),

    @JsonProperty("lodging") LODGING("lodging"),

    @JsonProperty("offer") OFFER("offer"),

    @JsonProperty("story") STORY("story"),

    @JsonProperty("skiresort") SKIRESORT("skiresort"),

    @JsonProperty("literature") LITERATURE("literature"),

    @JsonProperty("list") BASKET("list"),

    @JsonProperty("hut") HUT("hut"),

    @JsonProperty("user") USER("user"),

    @JsonProperty("organisation") ORGANIZATION("organisation"),

    @JsonProperty("guide") GUIDE("guide"),

    @JsonProperty("landingpage") LANDING_PAGE("landingpage"),

    @JsonProperty("knowledgepage") KNOWLEDGE_PAGE("knowledgepage"),

    @JsonProperty("custompage") CUSTOM_PAGE("custompage"),

    @JsonProperty("facility") FACILITY("facility"),

    @JsonProperty("task") TASK("task"),

    @JsonProperty("image") IMAGE("image"),

    @JsonProperty("document") DOCUMENT("document"),

    @JsonProperty("accessibilityReport") ACCESSIBILITY_REPORT("accessibilityReport"),

    @JsonProperty("challenge") CHALLENGE("challenge"),

    @JsonProperty("socialgroup") SOCIAL_GROUP("socialgroup"),

    @JsonProperty("teamactivity") TEAM_ACTIVITY("teamactivity"),

    @JsonProperty("mountainLift") MOUNTAIN_LIFT("mountainLift"),

    @JsonProperty("crosscountryskirun") CROSS_COUNTRY_SKI_RUN("crosscountryskirun"),

    @JsonProperty("slope") SKI_RUN("slope"),

    @JsonProperty("sledgingtrack") SLEDGING_TRACK("sledgingtrack"),

    @JsonProperty("snowshoeingtrack") SNOW_SHOEING_TRACK("snowshoeingtrack"),

    @JsonProperty("winterhikingtrack") WINTER_HIKING_TRACK("winterhikingtrack"),

    @JsonProperty("other") OTHER("other");

    public final String mRawValue;

    OoiType(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static OoiType from(String rawValue) {
        // A linear scan over all 38 constants with a case-sensitive equals. from("gastro") returns
        // GASTRONOMY, while from("Gastro") and from(null) both return null; null fails because no
        // raw value equals null.
        for (OoiType value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

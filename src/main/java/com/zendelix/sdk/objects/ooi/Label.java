/*
 * Enumerates label values, each constant tied to a JSON string by @JsonProperty for Jackson and
 * also storing that string in mRawValue through its constructor argument. The two are set
 * separately, so both must be kept equal when a constant is added or renamed.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Label {

    @JsonProperty("barrierFreeAccessible")
    BARRIER_FREE_ACCESSIBLE("barrierFreeAccessible"),

    @JsonProperty("plan")
    PLAN("plan"),

    @JsonProperty("premium")
    PREMIUM("premium"),

    @JsonProperty("preSaleAvailable")
    PRE_SALE_AVAILABLE("preSaleAvailable"),

    @JsonProperty("pro")
    PRO("pro"),

    @JsonProperty("proPlus")
    PRO_PLUS("proPlus"),

    @JsonProperty("publicTransportFriendly")
    PUBLIC_TRANSPORT_FRIENDLY("publicTransportFriendly"),

    @JsonProperty("registrationRequired")
    REGISTRATION_REQUIRED("registrationRequired"),

    @JsonProperty("top")
    TOP("top"),

    @JsonProperty("verified")
    VERIFIED("verified"),

    @JsonProperty("badgeZendelixAward")
    BADGE_ZENDELIX_AWARD("badgeZendelixAward"),

    @JsonProperty("badgeExplorersChoice")
    BADGE_EXPLORERS_CHOICE("badgeExplorersChoice"),

    @JsonProperty("answer")
    ANSWER("answer"),

    @JsonProperty("question")
    QUESTION("question"),

    @JsonProperty("review")
    REVIEW("review"),

    @JsonProperty("classifiedPoi")
    CLASSIFIED_POI("classifiedPoi"),

    @JsonProperty("post")
    POST("post"),

    @JsonProperty("summer")
    SUMMER("summer"),

    @JsonProperty("winter")
    WINTER("winter"),

    @JsonProperty("bicycleTransport")
    BICYCLE_TRANSPORT("bicycleTransport"),

    /**
     * The lone semicolon ends the constant list, so new constants can be added above it, each with
     * a trailing comma.
     */
    ;

    /**
     * Public and final; each value is fixed when the enum is initialized and matches the
     * constant's JSON name, for example PRO_PLUS holds proPlus.
     */
    public final String mRawValue;

    Label(String rawValue) {
        mRawValue = rawValue;
    }

}

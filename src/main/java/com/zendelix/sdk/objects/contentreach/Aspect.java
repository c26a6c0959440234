package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The kinds of reach that are counted.
 */
public enum Aspect {

    @JsonProperty("teaser") TEASER("teaser"),

    @JsonProperty("page") PAGE("page"),

    @JsonProperty("appInstalled") APP_INSTALLED("appInstalled"),

    @JsonProperty("appUpdated") APP_UPDATED("appUpdated"),

    @JsonProperty("appStarted") APP_STARTED("appStarted"),

    @JsonProperty("adscampaignClick") ADS_CAMPAIGN_CLICK("adscampaignClick");

    public final String mRawValue;

    Aspect(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static Aspect from(String rawValue) {
        for (Aspect value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

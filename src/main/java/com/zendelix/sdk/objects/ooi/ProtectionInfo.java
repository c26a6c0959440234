/*
 * Maps each way a route is secured to the exact string used for it in JSON. Jackson reads the
 * @JsonProperty names, and from() matches the same strings by hand.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a climbing route is secured.
 */
public enum ProtectionInfo {

    @JsonProperty("belayStationRedirectionRoping") BELAY_STATION_REDIRECTION_ROPING("belayStationRedirectionRoping"),

    @JsonProperty("belayStationDrillingBolt") BELAY_STATION_DRILLING_BOLT("belayStationDrillingBolt"),

    @JsonProperty("belayStationNormalBolt") BELAY_STATION_NORMAL_BOLT("belayStationNormalBolt"),

    @JsonProperty("belayStationMobileSafetyAgent") BELAY_STATION_MOBILE_SAFETY_AGENT("belayStationMobileSafetyAgent"),

    @JsonProperty("intermediateBelayDrillingBolt") INTERMEDIATE_BELAY_DRILLING_BOLT("intermediateBelayDrillingBolt"),

    @JsonProperty("intermediateBelayNormalBolt") INTERMEDIATE_BELAY_NORMAL_BOLT("intermediateBelayNormalBolt"),

    @JsonProperty("intermediateBelaySporadicBolt") INTERMEDIATE_BELAY_SPORADIC_BOLT("intermediateBelaySporadicBolt"),

    @JsonProperty("intermediateBelayMobileSafetyAgent") INTERMEDIATE_BELAY_MOBILE_SAFETY_AGENT("intermediateBelayMobileSafetyAgent");

    public final String mRawValue;

    ProtectionInfo(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static ProtectionInfo from(String rawValue) {
        for (ProtectionInfo value : values()) {
            // equals is called on the stored value, never on the argument, so a null argument is
            // compared without an exception. The match is case-sensitive, so
            // "BelayStationNormalBolt" finds nothing.
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

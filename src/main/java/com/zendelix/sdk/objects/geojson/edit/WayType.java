package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The kind of way a route section runs on.
 */
public enum WayType {

    @JsonProperty("asphalt") ASPHALT("asphalt"),

    @JsonProperty("street") STREET("street"),

    @JsonProperty("gravel") GRAVEL("gravel"),

    @JsonProperty("way") WAY("way"),

    @JsonProperty("path") PATH("path"),

    @JsonProperty("ferrata") FERRATA("ferrata"),

    @JsonProperty("mountaineering") MOUNTAINEERING("mountaineering"),

    @JsonProperty("carry") CARRY("carry"),

    @JsonProperty("lift") LIFT("lift"),

    @JsonProperty("ferry") FERRY("ferry"),

    @JsonProperty("chain") CHAIN("chain"),

    @JsonProperty("withoutWay") WITHOUT_WAY("withoutWay"),

    @JsonProperty("unknown") UNKNOWN("unknown");

    public final String mRawValue;

    WayType(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The constant with the given raw value, or null for an unknown or null value.
     */
    public static WayType from(String rawValue) {
        for (WayType value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}

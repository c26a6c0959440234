/*
 * Holds the routing parameters that come back with a routing answer: engine instance, key,
 * project, mode, profile and speed. Every field may be null and is set through a Jackson-bound
 * Builder. getRoutingEngine derives an engine enum from the instance string, and newBuilder copies
 * every field into a fresh builder for making edited copies.
 */
package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine;

@JsonDeserialize(builder = RoutingSettings.Builder.class)
public class RoutingSettings {

    public static final class Builder {
        private String mInstance;
        /**
         * Boxed, so an absent "speed" stays null rather than becoming 0.0.
         */
        private Double mSpeed;
        private String mKey;
        private String mProject;
        private String mMode;
        private String mProfile;

        public Builder() {
        }

        /**
         * Copies all six fields, so a new field must be added here, in the constructor and in the
         * builder to survive a newBuilder round trip.
         */
        public Builder(RoutingSettings routingSettings) {
            mInstance = routingSettings.mInstance;
            mSpeed = routingSettings.mSpeed;
            mKey = routingSettings.mKey;
            mProject = routingSettings.mProject;
            mMode = routingSettings.mMode;
            mProfile = routingSettings.mProfile;
        }

        public RoutingSettings build() {
            return new RoutingSettings(this);
        }

        @JsonProperty("instance")
        public Builder instance(String instance) {
            mInstance = instance;
            return this;
        }

        @JsonProperty("key")
        public Builder key(String key) {
            mKey = key;
            return this;
        }

        @JsonProperty("mode")
        public Builder mode(String mode) {
            mMode = mode;
            return this;
        }

        @JsonProperty("profile")
        public Builder profile(String profile) {
            mProfile = profile;
            return this;
        }

        /**
         * Bound to the JSON key "proj", so the name in the payload differs from the method and
         * getter names.
         */
        @JsonProperty("proj")
        public Builder project(String project) {
            mProject = project;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(Double speed) {
            mSpeed = speed;
            return this;
        }
    }

    private final String mInstance;
    private final String mKey;
    private final String mMode;
    private final Double mSpeed;
    private final String mProfile;
    private final String mProject;

    public RoutingSettings(Builder builder) {
        mProfile = builder.mProfile;
        mMode = builder.mMode;
        mProject = builder.mProject;
        mKey = builder.mKey;
        mSpeed = builder.mSpeed;
        mInstance = builder.mInstance;
    }

    /**
     * Ignored by Jackson, so this derived getter is not treated as a "routingEngine" property when
     * the object is serialized.
     */
    @JsonIgnore
    public RoutingEngine getRoutingEngine() {
        // Needed because a switch on a null String throws NullPointerException; a missing instance
        // maps to UNKNOWN instead.
        if (mInstance == null) {
            return RoutingEngine.UNKNOWN;
        }

        // Exact, case-sensitive mapping: "oac" gives ZENDELIX, "osm" gives OSRM, and anything
        // else, such as "OSM", gives UNKNOWN.
        switch (mInstance) {
            case "oac":
                return RoutingEngine.ZENDELIX;
            case "osm":
                return RoutingEngine.OSRM;
            default:
                return RoutingEngine.UNKNOWN;
        }
    }

    /**
     * Creates a new {@link Builder} instance.
     *
     * @return the new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getInstance() {
        return mInstance;
    }

    public String getKey() {
        return mKey;
    }

    public String getMode() {
        return mMode;
    }

    public String getProfile() {
        return mProfile;
    }

    public String getProject() {
        return mProject;
    }

    public Double getSpeed() {
        return mSpeed;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }
}

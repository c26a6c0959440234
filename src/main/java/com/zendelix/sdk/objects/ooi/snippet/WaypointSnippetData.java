/*
 * Wraps a single waypoint as other snippet data, built only through its nested Builder because the
 * constructor is private; Jackson deserializes it through that builder and its "waypoint" setter.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Waypoint;

//@formatter:off
/**
 * {
 *   "waypoint": {...}
 * }
 */
//@formatter:on
@JsonDeserialize(builder = WaypointSnippetData.Builder.class)
public class WaypointSnippetData implements OtherSnippetData {

    private final Waypoint mWaypoint;

    private WaypointSnippetData(Builder builder) {
        this.mWaypoint = builder.mWaypoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Always the constant WAYPOINT, whether or not a waypoint is set.
     */
    @Override
    public Type getType() {
        return Type.WAYPOINT;
    }

    /**
     * The waypoint of this snippet data.
     */
    public Waypoint getWaypoint() {
        return mWaypoint;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The builder for snippet data objects. Don't use this builder directly, use {@link WaypointSnippetData#builder()}
     * instead!
     */
    public static final class Builder {

        private Waypoint mWaypoint;

        /**
         * Copy constructor behind newBuilder; passing null throws NullPointerException when the
         * field is read.
         */
        public Builder(WaypointSnippetData waypointData) {
            mWaypoint = waypointData.mWaypoint;
        }

        public Builder() {
        }

        /**
         * Each call creates a new object from the current waypoint, which may still be null.
         */
        public WaypointSnippetData build() {
            return new WaypointSnippetData(this);
        }

        /**
         * Returns this directly, since this builder is final and not generic.
         */
        @JsonProperty("waypoint")
        public Builder waypoint(Waypoint waypoint) {
            mWaypoint = waypoint;

            return this;
        }

    }
}

/*
 * Holds wind direction, speed and strength as an immutable value that Jackson builds through the
 * nested Builder, in the same pattern as the other weather objects. newBuilder turns an instance
 * back into an editable builder.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Exposition;

/**
 * Wind at a specific time.
 */
@JsonDeserialize(builder = Wind.Builder.class)
public class Wind {

    /**
     * Direction and strength are object references that stay null when the JSON lacks them, so
     * getDirection and getStrength can return null while getSpeed cannot.
     */
    private final Exposition mDirection;

    /**
     * This is a primitive, so a missing speed reads as 0 and cannot be told apart from a reported
     * speed of 0.
     */
    private final int mSpeed;

    private final Importance mStrength;

    public static Builder builder() {
        return new Builder();
    }

    private Wind(final Builder builder) {
        mDirection = builder.mDirection;
        mSpeed = builder.mSpeed;
        mStrength = builder.mStrength;
    }

    /**
     * Wind direction as an {@link Exposition} object.
     */
    public Exposition getDirection() {
        return mDirection;
    }

    /**
     * Wind speed.
     */
    public int getSpeed() {
        return mSpeed;
    }

    /**
     * Wind strength as an {@link Importance} object.
     */
    public Importance getStrength() {
        return mStrength;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Exposition mDirection;

        private int mSpeed;

        private Importance mStrength;

        public Builder() {
        }

        /**
         * Copies all three fields, so a builder made from an instance builds an equal copy until a
         * setter changes it.
         */
        public Builder(final Wind source) {
            mDirection = source.mDirection;
            mSpeed = source.mSpeed;
            mStrength = source.mStrength;
        }

        public Wind build() {
            return new Wind(this);
        }

        @JsonProperty("direction")
        public Builder direction(final Exposition fixedValue) {
            mDirection = fixedValue;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(final int fixedValue) {
            mSpeed = fixedValue;
            return this;
        }

        @JsonProperty("strength")
        public Builder strength(final Importance fixedValue) {
            mStrength = fixedValue;
            return this;
        }

    }

}

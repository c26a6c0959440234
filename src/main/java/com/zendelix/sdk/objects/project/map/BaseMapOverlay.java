package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A layer that can be shown over a base map. Its members are kept as read.
 */
@JsonDeserialize(builder = BaseMapOverlay.Builder.class)
public class BaseMapOverlay extends IdObject {

    /**
     * The overlays.
     */
    public enum Name {
        @JsonProperty("hiking") HIKING("hiking"),
        @JsonProperty("cycling") CYCLING("cycling"),
        @JsonProperty("mtb") MTB("mtb"),
        @JsonProperty("horse") HORSE("horse"),
        @JsonProperty("winterAlpine") WINTER_ALPINE("winterAlpine"),
        @JsonProperty("alerts") ALERTS("alerts"),
        @JsonProperty("buddyBeacon") BUDDY_BEACON("buddyBeacon");

        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * The constant with the given raw value, or null.
         */
        public static Name from(String rawValue) {
            for (Name value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Where an overlay comes from.
     */
    public enum Type {
        @JsonProperty("programmatic") PROGRAMMATIC("programmatic");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private BaseMapOverlay(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, BaseMapOverlay> {

        public Builder() {
        }

        public Builder(BaseMapOverlay src) {
            super(src);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public BaseMapOverlay build() {
            return new BaseMapOverlay(this);
        }
    }
}

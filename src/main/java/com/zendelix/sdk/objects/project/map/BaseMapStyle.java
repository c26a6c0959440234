package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A style of a base map. Its members are kept as read.
 */
@JsonDeserialize(builder = BaseMapStyle.Builder.class)
public class BaseMapStyle extends IdObject {

    /**
     * The styles.
     */
    public enum Name {
        @JsonProperty("summer") SUMMER("summer"),
        @JsonProperty("winter") WINTER("winter"),
        @JsonProperty("hybrid") HYBRID("hybrid"),
        @JsonProperty("raster") RASTER("raster");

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

    private BaseMapStyle(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, BaseMapStyle> {

        public Builder() {
        }

        public Builder(BaseMapStyle src) {
            super(src);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public BaseMapStyle build() {
            return new BaseMapStyle(this);
        }
    }
}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.edit.WayType;

/**
 * Description of each distance-related {@link WayType}
 */
@JsonDeserialize(builder = LegendEntry.Builder.class)
public class LegendEntry implements Validatable {

    private final WayType mType;

    private final String mTitle;

    private final Double mLength;

    private final String mColor;

    /**
     * Constructor for internal use
     */
    private LegendEntry(Builder builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mLength = builder.mLength;
        mColor = builder.mColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getColor() {
        return mColor;
    }

    /**
     * Unboxes the stored Double, so it throws NullPointerException when no length was set; check
     * isValid() first.
     */
    public double getLength() {
        return mLength;
    }

    public String getTitle() {
        return mTitle;
    }

    public WayType getType() {
        return mType;
    }

    /**
     * All four values are required. An entry missing any of them, for example a JSON object
     * without "length", still deserializes and reports false here.
     */
    @Override
    public boolean isValid() {
        return (mType != null && mTitle != null && mColor != null && mLength != null);
    }

    /**
     * Returns a builder object to create a new {@link LegendEntry}
     *
     * @return a builder object to create a new {@link LegendEntry}
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Helper class to create a {@link LegendEntry}, needed for JSON deserialization.
     *
     * @see LegendEntry#newBuilder()
     */
    public static final class Builder {

        private WayType mType;

        private String mTitle;

        private Double mLength;

        private String mColor;

        /**
         * Constructor
         */
        public Builder() {
        }

        /**
         * Constructor for internal use
         */
        public Builder(LegendEntry object) {
            // Copies the boxed length as is, so a null length survives a newBuilder() round trip.
            mType = object.mType;
            mTitle = object.mTitle;
            mLength = object.mLength;
            mColor = object.mColor;
        }

        /**
         * Returns the {@link LegendEntry} object
         *
         * @return the {@link LegendEntry} object
         */
        public LegendEntry build() {
            return new LegendEntry(this);
        }

        /**
         * The color (HEX string #ffffff) of the indicator on the diagram
         *
         * @param color the color (HEX string #ffffff) of the indicator on the diagram
         * @return current builder object
         */
        @JsonProperty("color")
        public Builder color(String color) {
            mColor = color;
            return this;
        }

        /**
         * The length of the type
         *
         * @param length the length of the type
         * @return current builder object
         */
        @JsonProperty("length")
        public Builder length(Double length) {
            // Accepts null, so a JSON length of null leaves the entry invalid rather than failing
            // to parse.
            mLength = length;
            return this;
        }

        /**
         * The title of the legend entry.
         *
         * @param title the title of the legend entry.
         * @return current builder object
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * {@link WayType}
         *
         * @param type {@link WayType}
         * @return current builder object
         */
        @JsonProperty("type")
        public Builder type(WayType type) {
            mType = type;
            return this;
        }
    }

}

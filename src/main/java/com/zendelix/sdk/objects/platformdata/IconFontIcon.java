package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * <p>The possible iconFont icon.</p>
 */
@JsonDeserialize(builder = IconFontIcon.Builder.class)
public class IconFontIcon implements Validatable {

    /**
     * Only the name is required for validity. Color and color name may stay null.
     */
    private final String mName;
    private final String mColor;
    private final String mColorName;

    /**
     * Initialize a new instance based on the given {@link Builder}.
     *
     * @param builder the builder
     * @see #newBuilder()
     */
    private IconFontIcon(Builder builder) {
        // All three values are taken from the builder as they are. The color string is not checked
        // against the hex format described on getColor().
        mName = builder.mName;
        mColor = builder.mColor;
        mColorName = builder.mColorName;
    }

    /**
     * Returns a new {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The icon's color
     *
     * @return the color as a hex-color-string e.g. #000000 or <code>null</code>
     */
    public String getColor() {
        return mColor;
    }

    /**
     * The descriptive name of the color.
     *
     * @return the name or <code>null</code>
     */
    public String getColorName() {
        return mColorName;
    }

    /**
     * Returns the name of the icon.
     *
     * @return the name or <code>null</code>
     */
    public String getName() {
        return mName;
    }

    @Override
    public boolean isValid() {
        // Color and color name play no part in validity. An empty name still counts as valid.
        return mName != null;
    }

    /**
     * Returns a new {@link Builder} instance based on this instance.
     *
     * @see #builder()
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder for {@link IconFontIcon} instances.
     */
    public static final class Builder {

        private String mName;
        private String mColor;
        private String mColorName;

        /**
         * Starts the builder from all three values of this icon, so newBuilder().build() yields an
         * equal icon.
         */
        private Builder(IconFontIcon iconFontIcon) {
            mName = iconFontIcon.mName;
            mColor = iconFontIcon.mColor;
            mColorName = iconFontIcon.mColorName;
        }

        private Builder() {
        }

        /**
         * Builds and returns the {@link IconFontIcon} instance.
         */
        public IconFontIcon build() {
            return new IconFontIcon(this);
        }

        /**
         * The icon's color
         */
        @JsonProperty("color")
        public Builder color(String color) {
            // Stored as given. Nothing here checks for the hex format.
            mColor = color;
            return this;
        }

        /**
         * The descriptive name of the color.
         */
        @JsonProperty("colorName")
        public Builder colorName(String colorName) {
            mColorName = colorName;
            return this;
        }

        /**
         * The name of the icon.
         */
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }
    }
}

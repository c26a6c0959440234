package com.zendelix.sdk.api.image;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * Query to display an icon font icon.
 */
public class IconFontIconQuery extends GetQuery {

    /**
     * Enum of the possible parameter names to be used in a {@link Builder}.
     */
    public enum ParameterName {
        /**
         * Name of the icon.
         */
        NAME("name"),

        /**
         * Scale factor of the icon.
         */
        DENSITY("density"),

        /**
         * Height of the icon.
         */
        HEIGHT("height"),

        /**
         * Hex color of the icon.
         */
        COLOR("color"),

        /**
         * Name of the color the icon is rendered with.
         */
        COLOR_NAME("colorName");

        /**
         * The raw value as String.
         */
        public final String mRawValue;

        /**
         * The raw value is the query parameter key.
         */
        private ParameterName(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * Density or scale factor of the icon.
     */
    public enum Density {

        /**
         * Default value
         */
        DEFAULT("1x"),

        XDPI("2x"),
        XXDPI("3x"),
        XXXDPI("4x");

        public String mRawValue;

        Density(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * Builder for {@link IconFontIconQuery} objects.
     */
    public final static class Builder extends GetQuery.GetQueryBuilder<Builder, IconFontIconQuery> {

        /**
         * Constructs a new empty builder.
         */
        public Builder() {
        }

        /**
         * The superclass copies the query's current parameter values into this builder.
         */
        public Builder(IconFontIconQuery query) {
            super(query);
        }

        /**
         * Produce a new instance of {@link IconFontIconQuery}.
         *
         * @return A new instance.
         */
        @Override
        public IconFontIconQuery build() {
            return new IconFontIconQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Set the hex color for the icon.
         * @param color The color as int.
         * @return This builder instance.
         */
        public Builder color(int color) {
            // The alpha byte is dropped and the value is padded to six digits without '#'.
            // 0xFF00FF00 gives "00ff00", and 0x0000FF gives "0000ff".
            return color(String.format("%06x", color & 0xFFFFFF));
        }

        /**
         * Set the hex color for the icon.
         * @param color The color as hexadecimal String.
         * @return This builder instance.
         */
        public Builder color(String color) {
            // Every '#' is removed, not just a leading one, so "#ff0000" and "ff0000" store the
            // same value. Null is passed through to set unchanged.
            return set(ParameterName.COLOR.mRawValue, color != null ? color.replace("#", "") : null);
        }

        /**
         * Set the wanted height of the icon.
         * @param height The wanted height.
         * @return This builder instance.
         */
        public Builder height(int height) {
            // Stored as a decimal string, e.g. 48 becomes "48".
            return height(String.valueOf(height));
        }

        /**
         * Set the wanted height of the icon.
         * @param height The wanted height as String.
         * @return This builder instance.
         */
        public Builder height(String height) {
            return set(ParameterName.HEIGHT.mRawValue, height);
        }

        /**
         * Use name, color and color name from the supplied {@link IconFontIcon}.
         * @param icon The icon from who to use the values.
         * @return This builder instance.
         */
        public Builder icon(IconFontIcon icon) {
            // Overwrites all three values with the icon's, including any nulls. A null icon throws
            // NullPointerException.
            name(icon.getName());
            color(icon.getColor());
            colorName(icon.getColorName());
            return this;
        }

        /**
         * Set the wanted color name for the icon.
         * @param colorName The name of the icon color as String.
         * @return This builder instance.
         */
        public Builder colorName(String colorName) {
            return set(ParameterName.COLOR_NAME.mRawValue, colorName);
        }

        /**
         * Set the wanted icon density.
         * @param density The {@link Density} parameter.
         * @return This builder instance.
         */
        public Builder density(Density density) {
            // A null density throws NullPointerException, unlike densityString(null).
            return set(ParameterName.DENSITY.mRawValue, density.mRawValue);
        }

        /**
         * Set the icon density parameter. Use {@link #density(Density)} for a known set of allowed parameters.
         * @param densityString The wanted density as String.
         * @return This builder instance.
         */
        public Builder densityString(String densityString) {
            // The value is not checked against the Density values, so any string is sent as is.
            return set(ParameterName.DENSITY.mRawValue, densityString);
        }

        /**
         * Set the wanted name.
         * @param name The name of the icon.
         * @return This builder instance.
         */
        public Builder name(String name) {
            return set(ParameterName.NAME.mRawValue, name);
        }
    }

    /**
     * Private, so instances come only from Builder.build().
     */
    private IconFontIconQuery(IconFontIconQuery.Builder builder) {
        super(builder);
    }

    /**
     * Creates a new builder with all the values of this instance already set in the builder.
     *
     * @return A new builder instance.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Constructs a new query builder instance.
     *
     * @return A new builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the requested font icon color or null if no color is set.
     *
     * @return The color or null.
     */
    public String getColor() {
        // Returns the stored value, which never contains '#' when set through color(String).
        return getStringValue(ParameterName.COLOR.mRawValue);
    }

    /**
     * Returns the requested font icon color name or null if no color name is set.
     *
     * @return The color name or null.
     */
    public String getColorName() {
        return getStringValue(ParameterName.COLOR_NAME.mRawValue);
    }

    /**
     * Returns the requested font icon density or null if no density is set.
     *
     * @return The density or null.
     */
    public String getDensity() {
        return getStringValue(ParameterName.DENSITY.mRawValue);
    }

    /**
     * Returns the requested font icon height or null if no height is set.
     *
     * @return The font icon height as String or null.
     */
    public String getHeight() {
        return getStringValue(ParameterName.HEIGHT.mRawValue);
    }

    /**
     * Returns the requested font icon name or null if no name is set.
     *
     * @return The font icon name or null.
     */
    public String getName() {
        return getStringValue(ParameterName.NAME.mRawValue);
    }
}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;

/**
 * The slope specific definition of content to be rendered in addition to the defaults
 */
@JsonDeserialize(builder = MapContentOption.Builder.class)
public class MapContentOption {

    /**
     * Name and value are free-form strings stored exactly as received; nothing here checks for
     * null or empty values.
     */
    private final String mName;

    private final String mValue;

    /**
     * The category to add for this option; the Category reference is shared with the builder, not
     * copied.
     */
    private final Category mCategory;

    /**
     * Constructor for internal use
     */
    private MapContentOption(Builder builder) {
        // No validation happens on build, so any of the three fields may be null when absent from
        // the JSON.
        mName = builder.mName;
        mValue = builder.mValue;
        mCategory = builder.mCategory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Category getCategory() {
        return mCategory;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Returns a builder object to create a new {@link MapContentOption}
     *
     * @return a builder object to create a new {@link MapContentOption}
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Helper class to create a {@link MapContentOption}, needed for JSON deserialization.
     *
     * @see MapContentOption#newBuilder()
     */
    public static final class Builder {

        private String mName;

        private String mValue;

        private Category mCategory;

        /**
         * Constructor
         */
        public Builder() {
        }

        /**
         * Constructor for internal use
         */
        public Builder(MapContentOption object) {
            // Copies the three references, so newBuilder() followed by one setter changes only
            // that field in the new object.
            mName = object.mName;
            mValue = object.mValue;
            mCategory = object.mCategory;
        }

        /**
         * Returns the {@link MapContentOption} object
         *
         * @return the {@link MapContentOption} object
         */
        public MapContentOption build() {
            return new MapContentOption(this);
        }

        /**
         * The category to be added for the option
         *
         * @param category the category to be added for the option
         * @return current builder object
         */
        @JsonProperty("category")
        public Builder category(Category category) {
            mCategory = category;
            return this;
        }

        /**
         * The name of the option
         *
         * @param name the name of the option
         * @return current builder object
         */
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        /**
         * The value of the option
         *
         * @param value the value of the option
         * @return current builder object
         */
        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }
    }

}

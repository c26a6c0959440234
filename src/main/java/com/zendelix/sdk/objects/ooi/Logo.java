package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A provider logo
 * <p>
 * is also an identifiable object.
 */
@JsonDeserialize(builder = Logo.Builder.class)
public class Logo extends IdObject {

    /**
     * The only field beyond those inherited from IdObject; null when the JSON has no title.
     */
    private final String mTitle;

    /**
     * Constructor for internal use
     */
    private Logo(Builder builder) {
        // The inherited identity fields are taken from the builder before the title.
        super(builder);
        mTitle = builder.mTitle;
    }

    /**
     * Returns a builder object initialized with the values of this instance.
     *
     * @return a builder object initialized with the values of this instance
     */
    @Override
    public Builder newBuilder() {
        // Overrides IdObject's newBuilder() with a narrower return type, so callers get a
        // Logo.Builder and can set the title directly.
        return new Builder(this);
    }

    /**
     * Returns a builder object to create a new Logo
     *
     * @return a builder object to create a new Logo
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The title of the logo
     *
     * @return the title of the logo
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Helper class to create a Logo, needed for JSON deserialization.
     *
     * @see Logo#newBuilder()
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, Logo> {

        private String mTitle;

        public Builder() {
        }

        public Builder(Logo object) {
            super(object);

            mTitle = object.mTitle;
        }

        /**
         * Returns the {@link Logo} object
         *
         * @return the {@link Logo} object
         */
        @Override
        public Logo build() {
            return new Logo(this);
        }

        /**
         * Returns this instance typed as Logo.Builder, matching the first type parameter of
         * BaseBuilder.
         */
        @Override
        public Builder self() {
            return this;
        }

        /**
         * The title of the logo
         *
         * @param title the title of the logo
         * @return current builder object
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

    }

}

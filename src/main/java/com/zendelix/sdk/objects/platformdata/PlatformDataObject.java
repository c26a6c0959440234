package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * <p>The possible platformDataObject.</p>
 */
@JsonDeserialize(builder = PlatformDataObject.Builder.class)
public class PlatformDataObject extends IdObject {

    private final String mTitle;

    /**
     * Initialize a new instance based on the given {@link Builder}.
     *
     * @param builder the builder
     * @see #newBuilder()
     */
    private PlatformDataObject(Builder builder) {
        // Lets IdObject take its own fields from the builder before the title is set.
        super(builder);
        mTitle = builder.mTitle;
    }

    /**
     * Returns a new {@link Builder} instance based on this instance.
     *
     * @see #builder()
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns a new {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The localised title of the object.
     *
     * @return the title or <code>null</code>
     */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Both the IdObject checks and a non-null title must pass. An empty title still counts as
        // valid.
        return super.isValid() && mTitle != null;
    }

    /**
     * A builder for {@link PlatformDataObject} instances.
     */
    public static final class Builder extends BaseBuilder<Builder, PlatformDataObject> {

        private String mTitle;

        /**
         * Public, unlike the builders of the other platform data classes, so callers can also
         * create it directly.
         */
        public Builder() {
        }

        /**
         * Initialize a new instance for the given {@link PlatformDataObject}.
         *
         * @param object the {@link PlatformDataObject}
         */
        public Builder(PlatformDataObject object) {
            // super(object) copies the IdObject fields, and this line adds the title, so the copy
            // carries every field.
            super(object);
            mTitle = object.mTitle;
        }

        /**
         * Builds and returns the {@link PlatformDataObject} instance.
         */
        @Override
        public PlatformDataObject build() {
            return new PlatformDataObject(this);
        }

        @Override
        public Builder self() {
            // Returns this concrete builder type, so chained base-builder calls keep access to
            // title(...).
            return this;
        }

        /**
         * The localised title of the object.
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }
    }

}

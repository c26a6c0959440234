package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The responsible organization of a slope or ski region grooming.
 * <p>
 * is also an identifiable object.
 */
@JsonDeserialize(builder = LogonOrganization.Builder.class)
public class LogonOrganization extends IdObject {

    private final String mTitle;

    /**
     * Holds only the id of a logo as a string, not a Logo object; nothing here resolves it.
     */
    private final String mLogoId;

    /**
     * Constructor for internal use
     */
    private LogonOrganization(Builder builder) {
        // Inherited fields come from the builder first; the subclass fields follow.
        super(builder);

        mTitle = builder.mTitle;
        mLogoId = builder.mLogoId;
    }

    /**
     * Returns a builder object initialized with the values of this instance.
     *
     * @return a builder object initialized with the values of this instance
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns a builder object to create a new {@link LogonOrganization}
     *
     * @return a builder object to create a new {@link LogonOrganization}
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the logo id
     *
     * @return the logo id
     */
    public String getLogoId() {
        return mLogoId;
    }

    /**
     * Returns the name of the responsible organization for slope grooming
     *
     * @return the name of the responsible organization for slope grooming
     */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Requires the inherited IdObject checks to pass and a title; the logo id is optional and
        // may be null.
        return super.isValid() && mTitle != null;
    }

    /**
     * Helper class to create a {@link LogonOrganization}, needed for JSON deserialization.
     *
     * @see LogonOrganization#newBuilder()
     */
    public static class Builder extends IdObject.BaseBuilder<Builder, LogonOrganization> {

        /**
         * Unlike the other builders here, this class is not final, so it can be subclassed; self()
         * still returns LogonOrganization.Builder.
         */
        private String mTitle;

        /**
         * Logo Id
         */
        private String mLogoId;

        /**
         * Constructor
         */
        public Builder() {
        }

        /**
         * Constructor for internal use
         */
        public Builder(LogonOrganization object) {
            // Carries over the inherited fields, then title and logo id, so a copy keeps the title
            // that isValid() requires.
            super(object);

            mTitle = object.mTitle;
            mLogoId = object.mLogoId;
        }

        /**
         * Returns the {@link LogonOrganization} object
         *
         * @return the {@link LogonOrganization} object
         */
        @Override
        public LogonOrganization build() {
            // Builds without validating; an instance without a title is still created, and only
            // isValid() reports it.
            return new LogonOrganization(this);
        }

        /**
         * The logo id
         *
         * @param logoId the logo id
         * @return current builder object
         */
        @JsonProperty("logoId")
        public Builder logoId(String logoId) {
            mLogoId = logoId;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * The title of the organization responsible for slope grooming
         *
         * @param title the title of the organization responsible for slope grooming
         * @return current builder object
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

    }

}

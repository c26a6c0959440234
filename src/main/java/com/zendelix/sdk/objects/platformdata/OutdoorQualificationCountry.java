package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * <p>The possible outdoorQualificationCountry.</p>
 */
@JsonDeserialize(builder = OutdoorQualificationCountry.Builder.class)
public class OutdoorQualificationCountry {

    /**
     * A country holds groups, and each group holds PlatformDataObject entries.
     */
    private final String mTitle;
    private final List<OutdoorQualificationGroup> mSubTypes;

    /**
     * Initialize a new instance based on the given {@link Builder}.
     *
     * @param builder the builder
     * @see #newBuilder()
     */
    private OutdoorQualificationCountry(Builder builder) {
        mTitle = builder.mTitle;
        // The list is held by reference. Changes to the caller's list after build() show through
        // getSubTypes().
        mSubTypes = builder.mSubTypes;
    }

    /**
     * Returns a new {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The {@link OutdoorQualificationGroup} objects that belong to this country.
     *
     * @return the subTypes or <code>null</code>
     */
    public List<OutdoorQualificationGroup> getSubTypes() {
        // This is the same list the builder received, so changes made through it reach every
        // instance and builder sharing it.
        return mSubTypes;
    }

    /**
     * The localised title of the country.
     *
     * @return the title or <code>null</code>
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns a new {@link Builder} instance based on this instance.
     *
     * @see #builder()
     */
    public Builder newBuilder() {
        // The new builder shares this country's subTypes list rather than a new one.
        return new Builder(this);
    }

    /**
     * A builder for {@link OutdoorQualificationCountry} instances.
     */
    public static final class Builder {

        private String mTitle;
        private List<OutdoorQualificationGroup> mSubTypes;

        private Builder(OutdoorQualificationCountry outdoorQualificationCountry) {
            mTitle = outdoorQualificationCountry.mTitle;
            // Shares the list reference with the source country, so changing the list affects
            // both.
            mSubTypes = outdoorQualificationCountry.mSubTypes;
        }

        private Builder() {
        }

        /**
         * Builds and returns the {@link OutdoorQualificationCountry} instance.
         */
        public OutdoorQualificationCountry build() {
            return new OutdoorQualificationCountry(this);
        }

        /**
         * The {@link OutdoorQualificationGroup} objects that belong to this country.
         */
        @JsonProperty("subTypes")
        public Builder subTypes(List<OutdoorQualificationGroup> subTypes) {
            // Replaces the reference. Passing null makes getSubTypes() return null.
            mSubTypes = subTypes;
            return this;
        }

        /**
         * The localised title of the country.
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }
    }
}

package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * <p>The possible outdoorQualificationGroup.</p>
 */
@JsonDeserialize(builder = OutdoorQualificationGroup.Builder.class)
public class OutdoorQualificationGroup {

    /**
     * This class does not implement Validatable, so a null title or list is never flagged here.
     */
    private final String mTitle;
    private final List<PlatformDataObject> mSubTypes;

    /**
     * Initialize a new instance based on the given {@link Builder}.
     *
     * @param builder the builder
     * @see #newBuilder()
     */
    private OutdoorQualificationGroup(Builder builder) {
        mTitle = builder.mTitle;
        // The list is held by reference. Later changes to the caller's list are visible through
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
     * The {@link PlatformDataObject} objects that belong to this group.
     */
    public List<PlatformDataObject> getSubTypes() {
        // May be null when no subTypes were set. The returned list is the one passed to the
        // builder.
        return mSubTypes;
    }

    /**
     * The localised title of the group.
     */
    public String getTitle() {
        // May be null when no title was set.
        return mTitle;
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
     * A builder for {@link OutdoorQualificationGroup} instances.
     */
    public static final class Builder {

        private String mTitle;
        private List<PlatformDataObject> mSubTypes;

        private Builder(OutdoorQualificationGroup outdoorQualificationGroup) {
            mTitle = outdoorQualificationGroup.mTitle;
            // Shares the list reference with the source group, so changing the list affects both.
            mSubTypes = outdoorQualificationGroup.mSubTypes;
        }

        private Builder() {
        }

        /**
         * Builds and returns the {@link OutdoorQualificationGroup} instance.
         */
        public OutdoorQualificationGroup build() {
            return new OutdoorQualificationGroup(this);
        }

        /**
         * The {@link PlatformDataObject} objects that belong to this group.
         */
        @JsonProperty("subTypes")
        public Builder subTypes(List<PlatformDataObject> subTypes) {
            // Replaces the reference. Passing null makes getSubTypes() return null.
            mSubTypes = subTypes;
            return this;
        }

        /**
         * The localised title of the group.
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }
    }
}

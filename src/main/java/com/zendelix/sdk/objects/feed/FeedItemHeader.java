/*
 * Immutable header for a feed item, holding the action time and title, the acting ChronicleActor,
 * an optional organization snippet and an icon. It is built through its Builder, which Jackson
 * uses for deserialization. The organization uses the JSON key "chronicleOrganisation" on both the
 * getter and the Builder setter, so it serializes and deserializes under the same name. A header
 * is valid only with time, title and actor; organization and icon may be null.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

@JsonDeserialize(builder = FeedItemHeader.Builder.class)
public class FeedItemHeader implements Validatable {

    private final String mActionTime;
    private final String mActionTitle;
    private final ChronicleActor mChronicleActor;
    private final OrganizationSnippet mChronicleOrganization;
    private final IconFontIcon mIcon;

    /**
     * The constructor is public, so a header can be created from a Builder directly as well as
     * through build(); each field is copied as is.
     */
    public FeedItemHeader(Builder builder) {
        mActionTitle = builder.mActionTitle;
        mActionTime = builder.mActionTime;
        mChronicleActor = builder.mChronicleActor;
        mChronicleOrganization = builder.mChronicleOrganization;
        mIcon = builder.mIcon;
    }

    public static Builder builder() {
        return new FeedItemHeader.Builder();
    }

    /**
     * The time is kept as the raw string from the JSON; its format is not parsed or checked here.
     */
    public String getActionTime() {
        return mActionTime;
    }

    public String getActionTitle() {
        return mActionTitle;
    }

    public ChronicleActor getChronicleActor() {
        return mChronicleActor;
    }

    /**
     * This key must match the one on the Builder's chronicleOrganization setter, or serialized
     * headers would not read back into the same field.
     */
    @JsonProperty("chronicleOrganisation")
    public OrganizationSnippet getChronicleOrganization() {
        return mChronicleOrganization;
    }

    public IconFontIcon getIcon() {
        return mIcon;
    }

    @Override
    public boolean isValid() {
        // Organization and icon are not checked, so a header missing either is still valid.
        return mActionTime != null
                && mActionTitle != null
                && mChronicleActor != null;
    }

    public Builder newBuilder() {
        return new FeedItemHeader.Builder(this);
    }

    public final static class Builder {

        private String mActionTime;
        private String mActionTitle;
        private ChronicleActor mChronicleActor;
        private OrganizationSnippet mChronicleOrganization;
        private IconFontIcon mIcon;

        public Builder() {
        }

        /**
         * Copies every field, so newBuilder().build() yields an equal header.
         */
        public Builder(FeedItemHeader header) {
            mActionTitle = header.mActionTitle;
            mActionTime = header.mActionTime;
            mChronicleActor = header.mChronicleActor;
            mChronicleOrganization = header.mChronicleOrganization;
            mIcon = header.mIcon;
        }

        /**
         * @see #getActionTime()
         */
        @JsonProperty("actionTime")
        public Builder actionTime(String value) {
            mActionTime = value;
            return this;
        }

        /**
         * @see #getActionTitle()
         */
        @JsonProperty("actionTitle")
        public Builder actionTitle(String value) {
            mActionTitle = value;
            return this;
        }

        public FeedItemHeader build() {
            return new FeedItemHeader(this);
        }

        /**
         * @see #getChronicleActor()
         */
        @JsonProperty("chronicleActor")
        public Builder chronicleActor(ChronicleActor value) {
            mChronicleActor = value;
            return this;
        }

        /**
         * @see #getChronicleOrganization()
         */
        @JsonProperty("chronicleOrganisation")
        public Builder chronicleOrganization(OrganizationSnippet value) {
            mChronicleOrganization = value;
            return this;
        }

        /**
         * @see #getIcon()
         */
        @JsonProperty("icon")
        public Builder icon(IconFontIcon icon) {
            mIcon = icon;
            return this;
        }
    }
}

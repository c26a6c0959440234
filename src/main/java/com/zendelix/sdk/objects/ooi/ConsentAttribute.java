/*
 * Models a consent attribute with a title, a name, a description and a list of ConsentSection
 * entries. The Builder's updateConsentSetting pushes one ConsentSetting into every section, each
 * section handling it through its own newBuilder(), updateConsentSetting and build chain. build()
 * then fixes the result into an instance. Jackson reads JSON through Builder, and newBuilder()
 * seeds a Builder from an existing instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ConsentAttribute.Builder.class)
public class ConsentAttribute {

    /**
     * Fixed attribute name strings. mName is stored as given, and nothing in this class checks it
     * against these constants.
     */
    public static final String CONSENT_ATTRIBUTE_NAME_PRIVACY = "privacy";
    public static final String CONSENT_ATTRIBUTE_NAME_NOTIFICATION = "notif";

    /**
     * Builder
     */
    public static final class Builder {
        private String mTitle;
        private String mName;
        private String mDescription;
        private List<ConsentSection> mSections;

        public Builder(ConsentAttribute consentAttribute) {
            this.mTitle = consentAttribute.mTitle;
            this.mName = consentAttribute.mName;
            this.mDescription = consentAttribute.mDescription;
            this.mSections = CollectionUtils.safeCopy(consentAttribute.mSections);
        }

        /**
         * With null sections this does nothing and returns the builder. Otherwise every section is
         * rebuilt in its original order, so 3 sections in gives 3 updated sections out.
         */
        public Builder updateConsentSetting(ConsentSetting consentSetting) {

            if (mSections != null) {
                // A fresh list is built, so a list passed earlier to sections() is not changed in
                // place. A null element in it throws NullPointerException at section.newBuilder().
                List<ConsentSection> newSections = new ArrayList<>();

                for (ConsentSection section : mSections) {
                    newSections.add(section.newBuilder().updateConsentSetting(consentSetting).build());
                }

                mSections = newSections;
            }

            return this;
        }

        public Builder() {
        }

        public ConsentAttribute build() {
            return new ConsentAttribute(this);
        }

        @JsonProperty("description")
        public Builder description(String description) {
            this.mDescription = description;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            this.mName = name;
            return this;
        }

        @JsonProperty("sections")
        public Builder sections(List<ConsentSection> sections) {
            this.mSections = sections;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }
    }

    private final String mTitle;
    private final String mName;
    private final String mDescription;
    private final List<ConsentSection> mSections;

    private ConsentAttribute(Builder builder) {
        this.mTitle = builder.mTitle;
        this.mName = builder.mName;
        this.mDescription = builder.mDescription;
        // Sections pass through safeCopy on the way into the instance, as they do in the copy
        // constructor.
        this.mSections = CollectionUtils.safeCopy(builder.mSections);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDescription() {
        return mDescription;
    }

    public String getName() {
        return mName;
    }

    public List<ConsentSection> getSections() {
        return mSections;
    }

    public String getTitle() {
        return mTitle;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

}

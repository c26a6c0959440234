/*
 * Groups ConsentSetting entries under a title and a description. The Builder's
 * updateConsentSetting replaces settings by key. build() fixes the result into an instance, and
 * newBuilder() lets an update start from an existing instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ConsentOption.Builder.class)
public class ConsentOption {

    /**
     * Builder
     */
    public static final class Builder {
        private String mTitle;
        private String mDescription;
        private List<ConsentSetting> mSettings;

        public Builder(ConsentOption consentOption) {
            this.mTitle = consentOption.mTitle;
            this.mDescription = consentOption.mDescription;
            this.mSettings = CollectionUtils.safeCopy(consentOption.mSettings);
        }

        /**
         * With null settings this does nothing. Otherwise it rebuilds the list in order, putting
         * the given setting in place of each match. For example, keys [a, b, a] updated with a
         * setting keyed a give [new, b, new]. A key that matches nothing leaves the contents the
         * same and appends nothing.
         */
        public Builder updateConsentSetting(ConsentSetting consentSetting) {

            if (mSettings != null) {
                List<ConsentSetting> newSettings = new ArrayList<>();

                for (ConsentSetting setting : mSettings) {
                    // Keys are compared with equals on the existing setting's key. A setting whose
                    // getKey() returns null throws NullPointerException, and so does a null
                    // consentSetting once the list has any entry.
                    if (setting.getKey().equals(consentSetting.getKey())) {
                        newSettings.add(consentSetting);
                    } else {
                        newSettings.add(setting);
                    }
                }

                // The new list replaces the field, so a list passed earlier to settings() keeps
                // its old contents.
                mSettings = newSettings;
            }

            return this;
        }

        public Builder() {
        }

        public ConsentOption build() {
            return new ConsentOption(this);
        }

        @JsonProperty("description")
        public Builder description(String description) {
            this.mDescription = description;
            return this;
        }

        @JsonProperty("settings")
        public Builder settings(List<ConsentSetting> settings) {
            this.mSettings = settings;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }
    }

    private final String mTitle;
    private final String mDescription;
    private final List<ConsentSetting> mSettings;

    private ConsentOption(Builder builder) {
        this.mTitle = builder.mTitle;
        this.mDescription = builder.mDescription;
        this.mSettings = CollectionUtils.safeCopy(builder.mSettings);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDescription() {
        return mDescription;
    }

    public List<ConsentSetting> getSettings() {
        return mSettings;
    }

    public String getTitle() {
        return mTitle;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

}

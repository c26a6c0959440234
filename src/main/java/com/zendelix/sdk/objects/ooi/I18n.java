/*
 * Wraps a list of translated titles in an immutable object that Jackson builds through the nested
 * Builder from the title key. The list passes through CollectionUtils.safeCopy when an instance is
 * built and when newBuilder seeds a builder from one.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * List of multi-language values.
 */
@JsonDeserialize(builder = I18n.Builder.class)
public class I18n {
    private final List<I18nValue> mTitle;

    private I18n(Builder builder) {
        mTitle = CollectionUtils.safeCopy(builder.mTitle);
    }

    /**
     * Translated titles
     *
     * @return Translated titles
     */
    public List<I18nValue> getTitle() {
        return mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @see I18n
     * @see #builder()
     */
    public static final class Builder {
        private List<I18nValue> mTitle;

        public Builder(I18n i18n) {
            mTitle = CollectionUtils.safeCopy(i18n.mTitle);
        }

        public Builder() {}

        @JsonProperty("title")
        public Builder title(List<I18nValue> title) {
            // Stores the caller's list reference as given; it reaches safeCopy only when build
            // runs.
            mTitle = title;
            return this;
        }

        public I18n build() {
            return new I18n(this);
        }

    }

}

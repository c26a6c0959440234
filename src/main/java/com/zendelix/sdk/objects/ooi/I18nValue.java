/*
 * Holds one translated string with its language code in an immutable object that Jackson builds
 * through the nested Builder from the keys value and lang. isValid accepts it only when both
 * strings are present.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Translated single value.
 */
@JsonDeserialize(builder = I18nValue.Builder.class)
public class I18nValue implements Validatable {
    private final String mValue;
    private final String mLang;

    /**
     * Builder fields are read once here, so later setter calls on the builder leave this instance
     * unchanged.
     */
    private I18nValue(Builder builder) {
        mValue = builder.mValue;
        mLang = builder.mLang;
    }

    /**
     * The translated value.
     *
     * @return The translated value.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * The language code of the value.
     *
     * @return The language code
     */
    public String getLang() {
        return mLang;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @see I18nValue
     * @see #builder()
     */
    public static final class Builder {
        private String mValue;
        private String mLang;

        /**
         * Copy constructor used by newBuilder; a null argument throws NullPointerException.
         */
        public Builder(I18nValue value) {
            mValue = value.mValue;
            mLang = value.mLang;
        }

        public Builder() {}

        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }

        @JsonProperty("lang")
        public Builder lang(String lang) {
            mLang = lang;
            return this;
        }

        public I18nValue build() {
            return new I18nValue(this);
        }

    }

    @Override
    public boolean isValid() {
        // Only null is tested, so an empty value or lang still counts as valid; for example, a
        // value with no lang set gives false.
        return mLang != null && mValue != null;
    }

}

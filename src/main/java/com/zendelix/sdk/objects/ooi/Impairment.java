/*
 * Describes an impairment, with a free text, a classification Tag, a list of property Tags and a
 * URL for reporting it, in an immutable object that Jackson builds through the nested Builder. The
 * property list passes through CollectionUtils.safeCopy in the setter, in the constructor and in
 * the copy builder. isValid demands only the text, so an impairment with no classification,
 * properties or report URL still passes.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Impairment information
 */
@JsonDeserialize(builder = Impairment.Builder.class)
public class Impairment implements Validatable {
    private final String mReportUrl;
    private final String mText;
    private final Tag mClassification;
    /**
     * Holds whatever safeCopy returned for the builder's list; getProperties hands that result out
     * directly.
     */
    private final List<Tag> mProperties;

    private Impairment(Builder builder) {
        mReportUrl = builder.mReportUrl;
        mText = builder.mText;
        mClassification = builder.mClassification;
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
    }

    /**
     * Report url for that impairment
     *
     * @return Url to report the impairment
     */
    public String getReportUrl() {
        return mReportUrl;
    }

    /**
     * Text describing the impairment
     *
     * @return The impairment text
     */
    public String getText() {
        return mText;
    }

    /**
     * Impairment classification
     *
     * @return The impairment classification
     */
    public Tag getClassification() {
        return mClassification;
    }

    /**
     * Properties of the impairment
     *
     * @return List with impairment properties
     */
    public List<Tag> getProperties() {
        return mProperties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @see Impairment
     * @see #builder()
     */
    public static final class Builder {
        private String mReportUrl;
        private String mText;
        private Tag mClassification;
        private List<Tag> mProperties;

        /**
         * Copies the scalar fields by reference and passes the property list through safeCopy.
         */
        public Builder(Impairment impairment) {
            mReportUrl = impairment.mReportUrl;
            mText = impairment.mText;
            mClassification = impairment.mClassification;
            mProperties = CollectionUtils.safeCopy(impairment.mProperties);
        }

        public Builder() {}

        @JsonProperty("reportUrl")
        public Builder reportUrl(String reportUrl) {
            mReportUrl = reportUrl;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String text) {
            mText = text;
            return this;
        }

        @JsonProperty("classification")
        public Builder classification(Tag classification) {
            mClassification = classification;
            return this;
        }

        @JsonProperty("properties")
        public Builder properties(List<Tag> properties) {
            // The list goes through safeCopy here and again in the constructor, so it is handed
            // over twice before an instance exists.
            mProperties = CollectionUtils.safeCopy(properties);
            return this;
        }

        public Impairment build() {
            return new Impairment(this);
        }

    }

    @Override
    public boolean isValid() {
        // Only null fails; an empty text string still counts as valid.
        return mText != null;
    }

}

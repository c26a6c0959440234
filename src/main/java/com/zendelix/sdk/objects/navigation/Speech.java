package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * This object contains information relevant for speeded voiced outputs
 */
@JsonDeserialize(builder = Speech.Builder.class)
public class Speech implements Validatable {

    /**
     * The before and after texts are optional. Only the at-crossing text decides validity.
     */
    private final String mBeforeCrossing;
    private final String mAtCrossing;
    private final String mAfterCrossing;

    /**
     * No check happens at build time. An invalid Speech can be built and is filtered with
     * isValid().
     */
    private Speech(Builder builder) {
        mBeforeCrossing = builder.mBeforeCrossing;
        mAtCrossing = builder.mAtCrossing;
        mAfterCrossing = builder.mAfterCrossing;
    }

    /**
     * Creates a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A textual instruction for navigation after passing a Crossing.
     * <p>
     * Returns null if a value is missing.
     */
    public String getAfterCrossing() {
        return mAfterCrossing;
    }

    /**
     * A textual instruction for navigation while at a Crossing.
     * <p>
     * Returns null if a value is missing.
     */
    public String getAtCrossing() {
        return mAtCrossing;
    }

    /**
     * A textual instruction for navigation before passing a Crossing.
     * <p>
     * Returns null if a value is missing.
     */
    public String getBeforeCrossing() {
        return mBeforeCrossing;
    }

    /**
     * Only the at-crossing instruction is required. An instance with just before or after texts is
     * invalid, and an empty string counts as present.
     */
    @Override
    public boolean isValid() {
        return mAtCrossing != null;
    }

    /**
     * Returns a new builder with properties of this instance
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mBeforeCrossing;
        private String mAtCrossing;
        private String mAfterCrossing;

        /**
         * Creates an empty builder
         */
        public Builder() {
        }

        /**
         * Creates a builder with the values from the input object
         *
         * @param source Input object
         */
        public Builder(Speech source) {
            mBeforeCrossing = source.mBeforeCrossing;
            mAtCrossing = source.mAtCrossing;
            mAfterCrossing = source.mAfterCrossing;
        }

        @JsonProperty("afterCrossing")
        public Builder afterCrossing(String afterCrossing) {
            mAfterCrossing = afterCrossing;
            return this;
        }

        /**
         * A null here makes the built Speech invalid.
         */
        @JsonProperty("atCrossing")
        public Builder atCrossing(String atCrossing) {
            mAtCrossing = atCrossing;
            return this;
        }

        @JsonProperty("beforeCrossing")
        public Builder beforeCrossing(String beforeCrossing) {
            mBeforeCrossing = beforeCrossing;
            return this;
        }

        /**
         * Creates an instance with the properties of this builder
         */
        public Speech build() {
            return new Speech(this);
        }
    }
}

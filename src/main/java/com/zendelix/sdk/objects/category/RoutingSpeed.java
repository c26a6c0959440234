package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Represents a category routing speed model
 */
@JsonDeserialize(builder = RoutingSpeed.Builder.class)
public class RoutingSpeed implements Validatable {

    /**
     * Shared fallback values, with a default of 4.2 lying 2.0 above the minimum of 2.2 and 2.0
     * below the maximum of 6.2.
     */
    public static final RoutingSpeed DEFAULT = builder().defaultSpeed(4.2).minimal(2.2).maximal(6.2).build();

    /**
     * Boxed Double, so an unset value is null and can be told apart from 0.0.
     */
    private final Double mMinimal;
    private final Double mMaximal;
    private final Double mDefault;

    private RoutingSpeed(Builder builder) {
        mMinimal = builder.mMinimal;
        mMaximal = builder.mMaximal;
        mDefault = builder.mDefault;
    }

    /**
     * Creates a new empty builder
     *
     * @return the new builder object
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the default speed
     *
     * @return the default speed or null if invalid
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDefault() {
        // NaN and infinite values are reported as null. Together with NON_NULL, the "default" key
        // is then left out of the JSON; for example, a stored Double.NaN produces no "default"
        // entry.
        return mDefault == null || mDefault.isNaN() || mDefault.isInfinite() ? null : mDefault;
    }

    /**
     * Returns the maximal speed
     *
     * @return the maximal speed or null if invalid
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMaximal() {
        return mMaximal == null || mMaximal.isNaN() || mMaximal.isInfinite() ? null : mMaximal;
    }

    /**
     * Returns the minimal speed
     *
     * @return the minimal speed or null if invalid
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMinimal() {
        return mMinimal == null || mMinimal.isNaN() || mMinimal.isInfinite() ? null : mMinimal;
    }

    @Override
    public boolean isValid() {
        // Only nulls are checked. A NaN or infinite value counts as present here, even though its
        // getter returns null.
        return mMinimal != null
                && mMaximal != null
                && mDefault != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Double mMinimal;
        private Double mMaximal;
        private Double mDefault;

        public Builder(RoutingSpeed speed) {
            // Raw values are copied, including NaN or infinite ones that the getters would hide.
            mMinimal = speed.mMinimal;
            mMaximal = speed.mMaximal;
            mDefault = speed.mDefault;
        }

        public Builder() {
        }

        public RoutingSpeed build() {
            return new RoutingSpeed(this);
        }

        /**
         * Sets the default speed
         *
         * @param defaultSpeed the default speed
         * @return this builder object
         */
        @JsonProperty("default")
        public Builder defaultSpeed(Double defaultSpeed) {
            this.mDefault = defaultSpeed;
            return this;
        }

        /**
         * Sets the maximal speed
         *
         * @param maximal the maximal speed
         * @return this builder object
         */
        @JsonProperty("maximal")
        public Builder maximal(Double maximal) {
            this.mMaximal = maximal;
            return this;
        }

        /**
         * Sets the minimal speed
         *
         * @param minimal the minimal speed
         * @return this builder object
         */
        @JsonProperty("minimal")
        public Builder minimal(Double minimal) {
            this.mMinimal = minimal;
            return this;
        }

    }

}

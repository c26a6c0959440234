package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * This object contains information relevant for roundabouts.
 */
@JsonDeserialize(builder = Roundabout.Builder.class)
public class Roundabout implements Validatable {

    /**
     * The exit number is boxed so a missing "exitNumber" stays null and isValid() can detect it.
     */
    private final Integer mExitNumber;

    private Roundabout(Builder builder) {
        mExitNumber = builder.mExitNumber;
    }

    /**
     * Creates a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The number of the exit to take for passing through this Roundabout.
     * <p>
     * Only call this on a valid object, see {@link #isValid()}.
     */
    public int getExitNumber() {
        // This unboxes mExitNumber, so on an invalid instance it throws NullPointerException.
        return mExitNumber;
    }

    /**
     * Valid if an exit number is set.
     */
    @Override
    public boolean isValid() {
        // There is no range check, so 0 or negative exit numbers count as valid.
        return mExitNumber != null;
    }

    /**
     * Returns a new builder with properties of this instance
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Integer mExitNumber;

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
        public Builder(Roundabout source) {
            mExitNumber = source.mExitNumber;
        }

        /**
         * Creates an instance with the properties of this builder
         */
        public Roundabout build() {
            // No check happens at build time. A Roundabout without an exit number can be built.
            return new Roundabout(this);
        }

        @JsonProperty("exitNumber")
        public Builder exitNumber(Integer exitNumber) {
            mExitNumber = exitNumber;
            return this;
        }
    }
}

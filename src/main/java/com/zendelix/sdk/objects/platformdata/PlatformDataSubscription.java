package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * <p>The possible platformDataSubscription.</p>
 */
@JsonDeserialize(builder = PlatformDataSubscription.Builder.class)
public class PlatformDataSubscription implements Validatable {

    /**
     * Both the name and the title are required for validity.
     */
    private final String mName;
    private final String mTitle;

    /**
     * Initialize a new instance based on the given {@link Builder}.
     *
     * @param builder the builder
     * @see #newBuilder()
     */
    private PlatformDataSubscription(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    /**
     * Returns a new {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The name of the subscription.
     *
     * @return the name or <code>null</code>
     */
    public String getName() {
        return mName;
    }

    /**
     * The localised title of the subscription.
     *
     * @return the title or <code>null</code>
     */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Fails if either value is null. Empty strings still count as valid.
        return mName != null && mTitle != null;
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
     * A builder for {@link PlatformDataSubscription} instances.
     */
    public static final class Builder {

        private String mName;
        private String mTitle;

        /**
         * Public, so callers can copy a subscription without going through newBuilder().
         */
        public Builder(PlatformDataSubscription subscription) {
            mName = subscription.mName;
            mTitle = subscription.mTitle;
        }

        /**
         * Public, so callers can create it directly. Both fields start null, and build() without
         * setters yields an invalid subscription.
         */
        public Builder() {

        }

        /**
         * Builds and returns the {@link PlatformDataSubscription} instance.
         */
        public PlatformDataSubscription build() {
            return new PlatformDataSubscription(this);
        }

        /**
         * The name of the subscription.
         */
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        /**
         * The localised title of the subscription.
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }
    }
}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The zendelix business and user level
 */
@JsonDeserialize(builder = Membership.Builder.class)
public class Membership {

    private final int mLevel;

    private final int mBusinessLevel;

    private final String mTitle;

    /**
     * Primitive, so a missing isProUser key yields false.
     */
    private final boolean mIsProUser;

    private final List<Subscription> mSubscriptions;

    /**
     * Constructor for internal use
     */
    private Membership(Builder builder) {
        // A builder whose level() or businessLevel() was never called still holds null, so the 0
        // fallback is needed here as well as in the setters; unboxing null would throw
        // NullPointerException.
        mLevel = builder.mLevel != null ? builder.mLevel : 0;
        mBusinessLevel = builder.mBusinessLevel != null ? builder.mBusinessLevel : 0;
        mTitle = builder.mTitle;
        mIsProUser = builder.mIsProUser;
        // Subscriptions pass through CollectionUtils.safeCopy both here and in the builder's copy
        // constructor, while subscriptions() keeps the reference it is given.
        mSubscriptions = CollectionUtils.safeCopy(builder.mSubscriptions);
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getBusinessLevel() {
        return mBusinessLevel;
    }

    public int getLevel() {
        return mLevel;
    }

    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Without this annotation Jackson would name the property "proUser" from the is-prefixed
     * getter; it keeps the written key equal to the builder's "isProUser".
     */
    @JsonProperty("isProUser")
    public boolean isProUser() {
        return mIsProUser;
    }

    /**
     * Returns a builder object to create a new {@link Membership}
     *
     * @return a builder object to create a new {@link Membership}
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Helper class to create a {@link Membership}, needed for JSON deserialization.
     *
     * @see Membership#newBuilder()
     */
    public static final class Builder {

        /**
         * Integer rather than int; null is replaced by 0 in the setter and again in the Membership
         * constructor.
         */
        private Integer mLevel;

        private Integer mBusinessLevel;

        private String mTitle;

        private boolean mIsProUser;

        private List<Subscription> mSubscriptions;

        /**
         * Constructor
         */
        public Builder() {
        }

        /**
         * Constructor for internal use
         */
        public Builder(Membership object) {
            // Autoboxes the stored ints, so a builder copied from a Membership never holds a null
            // level.
            mLevel = object.mLevel;
            mBusinessLevel = object.mBusinessLevel;
            mTitle = object.mTitle;
            mIsProUser = object.mIsProUser;
            mSubscriptions = CollectionUtils.safeCopy(object.mSubscriptions);
        }

        /**
         * Returns the {@link Membership} object
         *
         * @return the {@link Membership} object
         */
        public Membership build() {
            return new Membership(this);
        }

        /**
         * The member level of the business, 0 if not set
         *
         * @param businessLevel the member level of the business, 0 if not set
         * @return current builder object
         */
        @JsonProperty("businessLevel")
        public Builder businessLevel(Integer businessLevel) {
            // Example: a JSON businessLevel of null is stored as 0, the same value an absent key
            // ends up with after build().
            mBusinessLevel = businessLevel != null ? businessLevel : 0;
            return this;
        }

        /**
         * Returns true if the current user is pro user
         *
         * @param isProUser returns true if the current user is pro user
         * @return current builder object
         */
        @JsonProperty("isProUser")
        public Builder isProUser(boolean isProUser) {
            mIsProUser = isProUser;
            return this;
        }

        /**
         * The membership level of the user, 0 if not set
         *
         * @param level the membership level of the user, 0 if not set
         * @return current builder object
         */
        @JsonProperty("level")
        public Builder level(Integer level) {
            mLevel = level != null ? level : 0;
            return this;
        }

        /**
         * All subscriptions of the user
         *
         * @param subscriptions All subscriptions of the user
         * @return current builder object
         */
        @JsonProperty("subscriptions")
        public Builder subscriptions(List<Subscription> subscriptions) {
            mSubscriptions = subscriptions;
            return this;
        }

        /**
         * The zendelix user Title
         *
         * @param title the zendelix user Title
         * @return current builder object
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

    }
}

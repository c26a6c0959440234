package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine;

/**
 * Represents a category routing model
 */
@JsonDeserialize(builder = Routing.Builder.class)
public class Routing implements Validatable {

    private final String mRoutingProfile;
    private final String mCategoryName;
    private final String mGvFunction;
    private final RoutingSpeed mSpeed;
    private final RoutingEngine mRoutingEngine;

    private Routing(Builder builder) {
        mRoutingProfile = builder.mRoutingProfile;
        mCategoryName = builder.mCategoryName;
        mGvFunction = builder.mGvFunction;
        mSpeed = builder.mSpeed;
        mRoutingEngine = builder.mRoutingEngine;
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
     * Returns the category routing category name
     *
     * @return the category routing category name
     */
    public String getCategoryName() {
        // When no category name was set, the routing profile is used instead. Example:
        // categoryName null and routingProfile "hike" returns "hike". The serialized
        // "categoryName" is therefore filled with the profile and is read back as an explicit
        // name.
        return mCategoryName == null ? mRoutingProfile : mCategoryName;
    }

    /**
     * Returns the category routing gv function
     *
     * @return the category routing gv function
     */
    public String getGvFunction() {
        return mGvFunction;
    }

    /**
     * Returns the category routing engine
     *
     * @return the category routing engine
     */
    public RoutingEngine getRoutingEngine() {
        return mRoutingEngine;
    }

    /**
     * Returns the category routing profile
     *
     * @return the category routing profile
     */
    public String getRoutingProfile() {
        return mRoutingProfile;
    }

    /**
     * Returns the category routing speed
     *
     * @return the category routing speed
     */
    public RoutingSpeed getSpeed() {
        return mSpeed;
    }

    @Override
    public boolean isValid() {
        // Profile, gv function and speed must be present, while category name and engine are
        // optional. The speed only has to be non-null; its own values are not checked here.
        return mRoutingProfile != null
                && mGvFunction != null
                && mSpeed != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mRoutingProfile;
        private String mCategoryName;
        private String mGvFunction;
        private RoutingSpeed mSpeed;
        private RoutingEngine mRoutingEngine;

        /**
         * Raw fields are copied, not getters, so an unset category name stays null in the copy
         * instead of taking the profile's value.
         */
        public Builder(Routing routing) {
            mRoutingProfile = routing.mRoutingProfile;
            mCategoryName = routing.mCategoryName;
            mGvFunction = routing.mGvFunction;
            mSpeed = routing.mSpeed;
            mRoutingEngine = routing.mRoutingEngine;
        }

        public Builder() {
        }

        public Routing build() {
            return new Routing(this);
        }

        /**
         * Sets the category routing category name
         *
         * @param categoryName the category routing category name
         * @return this builder object
         */
        @JsonProperty("categoryName")
        public Builder categoryName(String categoryName) {
            mCategoryName = categoryName;
            return this;
        }

        /**
         * Sets the category routing gv function
         *
         * @param gvFunction the category routing gv function
         * @return this builder object
         */
        @JsonProperty("gvFunction")
        public Builder gvFunction(String gvFunction) {
            this.mGvFunction = gvFunction;
            return this;
        }

        /**
         * Sets the category routing engine
         *
         * @param routingEngine the category routing engine
         * @return this builder object
         */
        @JsonProperty("routingEngine")
        public Builder routingEngine(RoutingEngine routingEngine) {
            this.mRoutingEngine = routingEngine;
            return this;
        }

        /**
         * Sets the category routing profile
         *
         * @param routingProfile the category routing profile
         * @return this builder object
         */
        @JsonProperty("routingProfile")
        public Builder routingProfile(String routingProfile) {
            this.mRoutingProfile = routingProfile;
            return this;
        }

        /**
         * Sets the category routing speed
         *
         * @param speed the category routing speed
         * @return this builder object
         */
        @JsonProperty("speed")
        public Builder speed(RoutingSpeed speed) {
            this.mSpeed = speed;
            return this;
        }

    }

}

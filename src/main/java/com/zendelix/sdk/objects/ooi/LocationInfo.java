package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A named location with an address, deserialized through its builder; both values may be null when
 * absent from the JSON.
 */
@JsonDeserialize(builder = LocationInfo.Builder.class)
public class LocationInfo {

    private final Address mAddress;

    private final String mName;

    /**
     * Constructor for internal use
     */
    private LocationInfo(Builder builder) {
        mAddress = builder.mAddress;
        mName = builder.mName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Address getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns a builder object to create a new {@link LocationInfo}
     *
     * @return a builder object to create a new {@link LocationInfo}
     */
    public Builder newBuilder() {
        // Starts from this instance's name and address; the Address object itself is shared with
        // the new builder.
        return new Builder(this);
    }

    /**
     * Helper class to create a {@link LocationInfo}, needed for JSON deserialization.
     *
     * @see LocationInfo#newBuilder()
     */
    public static final class Builder {

        private Address mAddress;

        private String mName;

        /**
         * Constructor
         */
        public Builder() {
        }

        /**
         * Constructor for internal use
         */
        public Builder(LocationInfo object) {
            mAddress = object.mAddress;
            mName = object.mName;
        }

        /**
         * Stores the given Address reference as is; null is accepted.
         */
        @JsonProperty("address")
        public Builder address(Address address) {
            mAddress = address;
            return this;
        }

        /**
         * Returns the {@link LocationInfo} object
         *
         * @return the {@link LocationInfo} object
         */
        public LocationInfo build() {
            return new LocationInfo(this);
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }
    }

}

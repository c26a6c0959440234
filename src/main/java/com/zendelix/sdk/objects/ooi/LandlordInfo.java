package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A landlord including his name and address
 */
@JsonDeserialize(builder = LandlordInfo.Builder.class)
public class LandlordInfo {

    private final String mName;

    private final Address mAddress;

    /**
     * Constructor for internal use
     */
    private LandlordInfo(Builder builder) {
        mName = builder.mName;
        mAddress = builder.mAddress;
    }

    /**
     * Starts an empty builder; every field stays null until set, and build() accepts that.
     */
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
     * Returns a builder object to create a new {@link LandlordInfo}
     *
     * @return a builder object to create a new {@link LandlordInfo}
     */
    public Builder newBuilder() {
        // Seeds a builder with this instance's values, so changing one field and building leaves
        // this object untouched; the Address reference is shared, not copied.
        return new Builder(this);
    }

    /**
     * Helper class to create a {@link LandlordInfo}, needed for JSON deserialization.
     *
     * @see LandlordInfo#newBuilder()
     */
    public static final class Builder {

        private String mName;

        private Address mAddress;

        /**
         * Constructor
         */
        public Builder() {
        }

        /**
         * Constructor for internal use
         */
        public Builder(LandlordInfo object) {
            mName = object.mName;
            mAddress = object.mAddress;
        }

        /**
         * The address of the landlord
         *
         * @param address the address of the landlord
         * @return current builder object
         */
        @JsonProperty("address")
        public Builder address(Address address) {
            mAddress = address;
            return this;
        }

        /**
         * Returns the {@link LandlordInfo} object
         *
         * @return the {@link LandlordInfo} object
         */
        public LandlordInfo build() {
            // Jackson calls this by its default name "build" after applying the JSON properties,
            // so renaming it breaks deserialization unless the builder is configured otherwise.
            return new LandlordInfo(this);
        }

        /**
         * The landlord's name
         *
         * @param name the landlord's name
         * @return current builder object
         */
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }
    }

}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

/**
 * An Address contains information about a postal address.
 */
@JsonDeserialize(builder = Address.Builder.class)
public class Address {

    private final String mStreetAddress;
    private final String mZipcode;
    private final String mTown;
    private final String mCountry;

    private final Map<String, Object> mAdditionalFields;

    private Address(final Builder builder) {
        mStreetAddress = builder.mStreetAddress;
        mZipcode = builder.mZipcode;
        mTown = builder.mTown;
        mCountry = builder.mCountry;

        // Empty or absent extra fields are stored as null, so an Address with no extras holds no
        // map.
        mAdditionalFields = (builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty())
            ? new HashMap<>(builder.mAdditionalFields)
            : null;
    }

    /**
     * A new builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get an additional field using the passed key.
     *
     * @param key The key string to use for the lookup.
     */
    public Object get(final String key) {
        // Returns null for a key that is not present. The getter never yields a null map, so this
        // lookup cannot fail on one.
        return getAdditionalFields().get(key);
    }

    /**
     * @return All non-standard fields for this object.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields() {
        // With no stored extras, each call returns a fresh empty map, so writes to it are not
        // kept. @JsonAnyGetter writes each entry as a top-level JSON key next to the named fields.
        return mAdditionalFields == null ? new HashMap<String, Object>() : mAdditionalFields;
    }

    /**
     * The country in which the place is located.
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * The street address.
     */
    public String getStreetAddress() {
        return mStreetAddress;
    }

    /**
     * The town in which the place is located.
     */
    public String getTown() {
        return mTown;
    }

    /**
     * The zipcode of the place.
     */
    public String getZipcode() {
        return mZipcode;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mStreetAddress;
        private String mZipcode;
        private String mTown;
        private String mCountry;
        private Map<String, Object> mAdditionalFields;

        public Builder(final Address value) {

            mStreetAddress = value.mStreetAddress;
            mZipcode = value.mZipcode;
            mTown = value.mTown;
            mCountry = value.mCountry;

            // Same rule as the constructor: an empty map is carried over as null.
            mAdditionalFields = (value.mAdditionalFields != null && !value.mAdditionalFields.isEmpty())
                ? new HashMap<>(value.mAdditionalFields)
                : null;
        }

        /**
         * Set an additional field using this key-value pair.
         *
         * @param key   The key string for this field to use for the lookup.
         * @param value The new value for this field, previous value will
         *              be replaced. To remove the field, pass null.
         */
        @JsonAnySetter
        public Builder set(final String key, final Object value) {

            // Jackson routes here every JSON key without a matching @JsonProperty setter. The map
            // is created on first use, and if every entry is later removed, build() turns the
            // empty map back into null.
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            if (value == null) {
                mAdditionalFields.remove(key);
            } else {
                mAdditionalFields.put(key, value);
            }

            return this;
        }

        public Builder() {}

        public Address build() {
            return new Address(this);
        }

        @JsonProperty("country")
        public Builder country(final String value) {
            mCountry = value;
            return this;
        }

        @JsonProperty("streetAddress")
        public Builder streetAddress(final String value) {
            mStreetAddress = value;
            return this;
        }

        @JsonProperty("town")
        public Builder town(final String value) {
            mTown = value;
            return this;
        }

        @JsonProperty("zipcode")
        public Builder zipcode(final String value) {
            mZipcode = value;
            return this;
        }
    }
}

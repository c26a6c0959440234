/*
 * Models one routing error as a raw type string and a message, built through a Jackson-bound
 * Builder. getError turns the raw type into an ApiRoutingError each time it is called, so an
 * unlisted type string does not fail parsing and comes back as UNKNOWN.
 */
package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RoutingError.Builder.class)
public class RoutingError {

    public enum ApiRoutingError {
        /**
         * Raw values mix camelCase and snake_case, and from matches them exactly as written here.
         */
        NO_INTERNET_CONNECTION_AVAILABLE("noInternetConnectionAvailable"),
        OUT_OF_NETWORK("out_of_network"),
        UNREACHABLE("unreachable"),
        UNKNOWN("unknown");

        public final String mRawValue;

        ApiRoutingError(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Scans every constant with case-sensitive equals: "unreachable" gives UNREACHABLE, while
         * "Unreachable", null or any unlisted string falls through to UNKNOWN.
         */
        public static ApiRoutingError from(String rawValue) {
            for (ApiRoutingError error : values()) {
                if (error.mRawValue.equals(rawValue)) {
                    return error;
                }
            }
            return UNKNOWN;
        }

        public String getRawValue() {
            return mRawValue;
        }
    }

    public static final class Builder {
        private String mType;
        private String mMsg;

        public Builder() {
        }

        public Builder(RoutingError routingError) {
            mType = routingError.mType;
            mMsg = routingError.mMsg;
        }

        public RoutingError build() {
            return new RoutingError(this);
        }

        @JsonProperty("msg")
        public Builder msg(String msg) {
            mMsg = msg;
            return this;
        }

        @JsonProperty("type")
        public Builder type(String type) {
            mType = type;
            return this;
        }
    }

    private final String mType;
    private final String mMsg;

    public RoutingError(Builder builder) {
        mType = builder.mType;
        mMsg = builder.mMsg;
    }

    /**
     * Creates a new {@link Builder} instance.
     *
     * @return the new {@link Builder} instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Not stored but derived from mType on every call, so a null type yields UNKNOWN while getType
     * still returns null.
     */
    public ApiRoutingError getError() {
        return ApiRoutingError.from(mType);
    }

    public String getMsg() {
        return mMsg;
    }

    public String getType() {
        return mType;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }
}

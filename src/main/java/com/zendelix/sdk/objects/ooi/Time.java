/*
 * Holds a from/to pair of strings, read from the JSON keys "from" and "to" through its Builder and
 * frozen by build().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Time.Builder.class)
public class Time {

    /**
     * Both bounds are kept as raw strings. Nothing here parses them or compares them, and either
     * may be null when its key is absent.
     */
    private final String mFrom;

    private final String mTo;

    private Time(Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mFrom;

        private String mTo;

        public Builder(Time time) {
            mFrom = time.mFrom;
            mTo = time.mTo;
        }

        public Builder() {
        }

        public Time build() {
            return new Time(this);
        }

        @JsonProperty("from")
        public Builder from(String val) {
            mFrom = val;
            return this;
        }

        @JsonProperty("to")
        public Builder to(String val) {
            mTo = val;
            return this;
        }
    }
}

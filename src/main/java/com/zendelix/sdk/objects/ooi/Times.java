/*
 * Holds a start time, an end time and a timezone as three strings read from JSON through its
 * Builder. newBuilder() copies them into a fresh Builder so one value can be replaced without
 * changing this instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Times.Builder.class)
public class Times {

    /**
     * All three values stay as the text received, with no parsing, so the timezone is not applied
     * to the other two here, and any of them may be null.
     */
    private final String mStartTime;

    private final String mEndTime;

    private final String mTimezone;

    private Times(Builder builder) {
        mStartTime = builder.mStartTime;
        mEndTime = builder.mEndTime;
        mTimezone = builder.mTimezone;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getEndTime() {
        return mEndTime;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mStartTime;

        private String mEndTime;

        private String mTimezone;

        /**
         * Copies each field by name; a null argument throws NullPointerException.
         */
        public Builder(Times times) {
            mStartTime = times.mStartTime;
            mEndTime = times.mEndTime;
            mTimezone = times.mTimezone;
        }

        public Builder() {
        }

        public Times build() {
            return new Times(this);
        }

        @JsonProperty("endTime")
        public Builder endTime(String val) {
            mEndTime = val;
            return this;
        }

        @JsonProperty("startTime")
        public Builder startTime(String val) {
            mStartTime = val;
            return this;
        }

        @JsonProperty("timezone")
        public Builder timezone(String val) {
            mTimezone = val;
            return this;
        }
    }
}

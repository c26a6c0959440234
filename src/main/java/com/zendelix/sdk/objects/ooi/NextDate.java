/*
 * Holds one event date as two date strings and a display text in an immutable object. The object
 * is filled by its Builder directly or by Jackson through the @JsonProperty setters, and
 * newBuilder() copies an instance back into a builder for edits.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * One upcoming date of an event, with its display text.
 */
@JsonDeserialize(builder = NextDate.Builder.class)
public class NextDate {

    /**
     * Both dates are kept as the raw strings read, with no parsing or format check, so a malformed
     * date only shows up where a caller parses it; an absent one is null.
     */
    private final String mStartDate;
    private final String mEndDate;
    private final String mText;

    private NextDate(Builder builder) {
        mStartDate = builder.mStartDate;
        mEndDate = builder.mEndDate;
        mText = builder.mText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public String getText() {
        return mText;
    }

    public static final class Builder {

        private String mStartDate;
        private String mEndDate;
        private String mText;

        public Builder() {
        }

        /**
         * Copies the three references; Strings cannot change, so the copy and the original cannot
         * affect each other.
         */
        public Builder(NextDate src) {
            mStartDate = src.mStartDate;
            mEndDate = src.mEndDate;
            mText = src.mText;
        }

        @JsonProperty("startDate")
        public Builder startDate(String startDate) {
            mStartDate = startDate;
            return this;
        }

        @JsonProperty("endDate")
        public Builder endDate(String endDate) {
            mEndDate = endDate;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String text) {
            mText = text;
            return this;
        }

        public NextDate build() {
            return new NextDate(this);
        }
    }
}

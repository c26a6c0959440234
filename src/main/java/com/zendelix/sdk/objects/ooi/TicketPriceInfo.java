/*
 * Holds a title with adult and child price texts, read from JSON through its Builder and frozen by
 * build(), and reports itself valid once a title is present.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = TicketPriceInfo.Builder.class)
public class TicketPriceInfo
        implements Validatable {

    private final String mTitle;

    private final String mAdultPriceText;

    private final String mChildPriceText;

    private TicketPriceInfo(Builder builder) {
        mTitle = builder.mTitle;
        mAdultPriceText = builder.mAdultPriceText;
        mChildPriceText = builder.mChildPriceText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAdultPriceText() {
        return mAdultPriceText;
    }

    public String getChildPriceText() {
        return mChildPriceText;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Only the title decides validity: a null title makes this false, while an empty title still
     * counts as valid and either price text may be null. build() does not call this, so an
     * instance without a title can exist and callers must check it.
     */
    @Override
    public boolean isValid() {
        return mTitle != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mTitle;

        private String mAdultPriceText;

        private String mChildPriceText;

        /**
         * Copies all three values from an existing instance, giving newBuilder() a preloaded
         * Builder; a null argument throws NullPointerException.
         */
        public Builder(TicketPriceInfo ticketPriceInfo) {
            mTitle = ticketPriceInfo.mTitle;
            mAdultPriceText = ticketPriceInfo.mAdultPriceText;
            mChildPriceText = ticketPriceInfo.mChildPriceText;
        }

        public Builder() {
        }

        @JsonProperty("adultPriceText")
        public Builder adultPriceText(String val) {
            mAdultPriceText = val;
            return this;
        }

        public TicketPriceInfo build() {
            return new TicketPriceInfo(this);
        }

        @JsonProperty("childPriceText")
        public Builder childPriceText(String val) {
            mChildPriceText = val;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String val) {
            mTitle = val;
            return this;
        }
    }
}

/*
 * Holds an immutable offer record on the shared Ooi base: duration, end date as text, price,
 * offerer and booking link. Jackson deserializes it through Builder by calling the JsonProperty
 * setters and then build(), which hands the builder to the constructor. newBuilder() reverses this
 * to seed a Builder from an existing instance. No value is defaulted or wrapped, so every value
 * arrives exactly as set.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Offerer;
import com.zendelix.sdk.objects.ooi.PriceInfo;

/**
 * A snippet for an offer.
 */
@JsonDeserialize(builder = OfferSnippet.Builder.class)
public class OfferSnippet
        extends Ooi {

    /**
     * Primitive, so an offer without a duration reads 0.0 rather than null.
     */
    private final double mDuration;
    /**
     * Kept as the raw string from the input and never parsed, so any date format passes through
     * unchecked; null means unknown.
     */
    private final String mOfferEnd;
    private final PriceInfo mPriceInfo;
    private final Offerer mOfferer;
    private final String mBookingUrl;

    /**
     * Copies each builder value unchanged after super(builder), with nothing defaulted or
     * validated. The price, offerer, end date and booking link are therefore null when not set.
     */
    public OfferSnippet(OfferBaseBuilder<?, ? extends OfferSnippet> builder) {
        super(builder);
        this.mDuration = builder.mDuration;
        this.mOfferEnd = builder.mOfferEnd;
        this.mPriceInfo = builder.mPriceInfo;
        this.mOfferer = builder.mOfferer;
        this.mBookingUrl = builder.mBookingUrl;
    }

    public static OfferBaseBuilder<?, ? extends OfferSnippet> builder() {
        return new OfferSnippet.Builder();
    }

    @Override
    public OfferBaseBuilder<?, ? extends OfferSnippet> newBuilder() {
        return new OfferSnippet.Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passes this as OfferSnippet, so the overload of the action for offers is chosen at
        // compile time.
        ooiSnippetAction.handle(this);
    }

    public String getBookingUrl() {
        return mBookingUrl;
    }

    /**
     * The length or duration.
     *
     * @return the duration
     */
    public double getDuration() {
        return mDuration;
    }

    /**
     * The date when the offer will expire
     *
     * @return date as string or null (if unknown)
     */
    public String getOfferEnd() {
        return mOfferEnd;
    }

    public Offerer getOfferer() {
        return mOfferer;
    }

    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static final class Builder
            extends OfferBaseBuilder<Builder, OfferSnippet> {

        public Builder() {
        }

        public Builder(OfferSnippet ooi) {
            super(ooi);
        }

        @Override
        public OfferSnippet build() {
            return new OfferSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder type returned from each setter through self(), and V is the offer
     * type that build() creates.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static abstract class OfferBaseBuilder<T extends OfferBaseBuilder<T, V>, V extends OfferSnippet>
            extends OoiBaseBuilder<T, V> {

        private double mDuration;
        private String mOfferEnd;
        private PriceInfo mPriceInfo;
        private Offerer mOfferer;
        private String mBookingUrl;

        public OfferBaseBuilder() {
            // Sets OoiType.OFFER for every builder created from scratch, including the one Jackson
            // instantiates.
            type(OoiType.OFFER);
        }

        // Copies the five offer values from an existing snippet after super(ooi) handles the base,
        // passing all of them on as references.
        public OfferBaseBuilder(OfferSnippet ooi) {
            super(ooi);
            this.mDuration = ooi.mDuration;
            this.mOfferEnd = ooi.mOfferEnd;
            this.mPriceInfo = ooi.mPriceInfo;
            this.mOfferer = ooi.mOfferer;
            this.mBookingUrl = ooi.mBookingUrl;
        }

        // Stores the link string as given, without checking that it is a well-formed URL.
        @JsonProperty("bookingUrl")
        public T bookingUrl(String e) {
            mBookingUrl = e;
            return self();
        }

        @JsonProperty("duration")
        public T duration(double e) {
            mDuration = e;
            return self();
        }

        @JsonProperty("offerEnd")
        public T offerEnd(String e) {
            mOfferEnd = e;
            return self();
        }

        @JsonProperty("offerer")
        public T offerer(Offerer e) {
            mOfferer = e;
            return self();
        }

        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo e) {
            mPriceInfo = e;
            return self();
        }
    }

}

/*
 * Immutable price record: an optional Integer amount, currency, display text, price id, name and a
 * userAccess flag. Jackson fills it through Builder's @JsonProperty setters and build(), and
 * newBuilder() returns a Builder carrying all six values.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PriceInfo.Builder.class)
public class PriceInfo {

  /**
   * Boxed Integer, so an absent "price" stays null and remains distinct from a price of 0.
   * Unboxing getPrice() into an int throws NullPointerException when it is null.
   */
  private final Integer mPrice;
  private final String mCurrency;
  private final String mPriceText;
  private final String mPriceId;
  private final String mName;
  /**
   * Primitive boolean, so it is false when "userAccess" is missing from the input.
   */
  private final boolean mUserAccess;

  private PriceInfo(Builder builder) {
    mPrice = builder.mPrice;
    mCurrency = builder.mCurrency;
    mPriceText = builder.mPriceText;
    mPriceId = builder.mPriceId;
    mName = builder.mName;
    mUserAccess = builder.mUserAccess;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getCurrency() {
    return mCurrency;
  }

  public String getName() {
    return mName;
  }

  public Integer getPrice() {
    return mPrice;
  }

  public String getPriceId() {
    return mPriceId;
  }

  public String getPriceText() {
    return mPriceText;
  }

  public boolean isUserAccess() {
    return mUserAccess;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private Integer mPrice;
    private String mCurrency;
    private String mPriceText;
    private String mPriceId;
    private String mName;
    private boolean mUserAccess;

    public Builder(PriceInfo priceInfo) {
      mPrice = priceInfo.mPrice;
      mCurrency = priceInfo.mCurrency;
      mPriceText = priceInfo.mPriceText;
      mPriceId = priceInfo.mPriceId;
      mName = priceInfo.mName;
      mUserAccess = priceInfo.mUserAccess;
    }

    public Builder() {
      // empty
    }

    /**
     * Performs no validation; currency and text are not checked against the amount.
     */
    public PriceInfo build() {
      return new PriceInfo(this);
    }

    @JsonProperty("currency")
    public Builder currency(String currency) {
      mCurrency = currency;
      return this;
    }

    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;
      return this;
    }

    @JsonProperty("price")
    public Builder price(Integer price) {
      mPrice = price;
      return this;
    }

    @JsonProperty("priceId")
    public Builder priceId(String priceId) {
      mPriceId = priceId;
      return this;
    }

    @JsonProperty("priceText")
    public Builder priceText(String priceText) {
      mPriceText = priceText;
      return this;
    }

    @JsonProperty("userAccess")
    public Builder userAccess(boolean userAccess) {
      mUserAccess = userAccess;
      return this;
    }
  }

}

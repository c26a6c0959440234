package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Country.Builder.class)
public class Country {

  @SuppressWarnings("unused")
  private final String mTitle;

  private Country(Builder builder) {
    mTitle = builder.mTitle;
  }

  @SuppressWarnings("unused")
  private static Builder builder() {
    return new Builder();
  }

  public String getTitle() {
    return mTitle;
  }

  /**
   * Create a new builder pre-populated with all values of this object.
   *
   * @return A builder with all values of this object set
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  @SuppressWarnings({"unused", "WeakerAccess"})
  public static final class Builder {

    private String mTitle;

    public Builder() {
    }

    public Builder(final Country src) {
      mTitle = src.mTitle;
    }

    public Country build() {
      return new Country(this);
    }

    @JsonProperty("title")
    public Builder title(String title) {
      this.mTitle = title;
      return this;
    }
  }
}

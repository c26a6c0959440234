/*
 * Holds a color string and a last-updated string, read from JSON through the nested Builder.
 * Neither value is checked or parsed; both are kept exactly as given and may be null. newBuilder()
 * copies both into a builder for building a changed copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = Details.Builder.class)
public class Details {

  private final String mColor;
  /**
   * Kept as a plain string; no date parsing or format check is done on it here.
   */
  private final String mLastUpdatedAt;

  private Details(Builder builder) {
    mColor = builder.mColor;
    mLastUpdatedAt = builder.mLastUpdatedAt;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getColor() {
    return mColor;
  }

  public String getLastUpdatedAt() {
    return mLastUpdatedAt;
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

    private String mColor;
    private String mLastUpdatedAt;

    public Builder() {
    }

    public Builder(final Details src) {
      mColor = src.mColor;
      mLastUpdatedAt = src.mLastUpdatedAt;
    }

    public Details build() {
      return new Details(this);
    }

    @JsonProperty("color")
    public Builder color(String color) {
      this.mColor = color;
      return this;
    }

    @JsonProperty("lastUpdatedAt")
    public Builder lastUpdatedAt(String lastUpdatedAt) {
      this.mLastUpdatedAt = lastUpdatedAt;
      return this;
    }
  }
}

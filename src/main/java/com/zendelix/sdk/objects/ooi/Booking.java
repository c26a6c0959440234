package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * <p>Booking information for OOIs.</p>
 */
@JsonDeserialize(builder = Booking.Builder.class)
public class Booking implements Validatable {

  private final String mHref;
  private final String mTitle;

  private Booking(Builder builder) {
    mHref = builder.mHref;
    mTitle = builder.mTitle;
  }

  public static Booking.Builder builder() {
    return new Booking.Builder();
  }

  /**
   * @return A URL where clients can make a booking.
   */
  public String getHref() {
    return mHref;
  }

  /**
   * @return Publisher of the booking endpoint.
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * Check if the content is valid.
   *
   * @return true if the object is valid and processable, false if it does not look
   * useful.
   */
  @Override
  public boolean isValid() {
    // Both href and title must be non-null; only null is checked, so an empty string still passes.
    return mHref != null && mTitle != null;
  }

  public Booking.Builder newBuilder() {
    return new Booking.Builder(this);
  }

  public static final class Builder {

    private String mHref;
    private String mTitle;

    public Builder() {
      /* defaults */
    }

    public Builder(Booking other) {
      mHref = other.mHref;
      mTitle = other.mTitle;
    }

    public Booking build() {
      return new Booking(this);
    }

    @JsonProperty("href")
    public Booking.Builder href(String href) {
      mHref = href;
      return this;
    }

    @JsonProperty("title")
    public Booking.Builder title(String title) {
      mTitle = title;
      return this;
    }
  }
}

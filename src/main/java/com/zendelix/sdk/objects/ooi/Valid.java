package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

/**
 * Gives information about the validity of Zendelix object.
 */
@JsonDeserialize(builder = Valid.Builder.class)
public class Valid implements Validatable {

  /**
   * Times are kept as strings and parsed only when validTo has to be derived.
   */
  private final String mCreatedAt;
  private final String mValidFrom;
  private final String mValidTo;

  private Valid(Builder builder) {
    mCreatedAt = builder.mCreatedAt;
    mValidFrom = builder.mValidFrom;
    mValidTo = builder.mValidTo;
  }

  /**
   * @return The {@link Valid} builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * The time when the OOI object was created.
   */
  public String getCreatedAt() {
    return mCreatedAt;
  }

  /**
   * The date and time when an OOI is valid from, as ISO 8601 timestamp.
   */
  public String getValidFrom() {
    return mValidFrom;
  }

  /**
   * The date and time when an OOI is valid to, as ISO 8601 timestamp.
   * If not set, {@link #getValidFrom()} + 1 day is taken.
   */
  public String getValidTo() {
    if (mValidTo != null) {
      return mValidTo;
    }
    // Derived, not stored: validFrom plus 86,400,000 ms. A validFrom at millis T gives T +
    // 86,400,000, rendered back as ISO 8601. Each call recomputes it.
    return TimestampUtils.iso8601Timestamp(TimestampUtils.millisFromIso8601Timestamp(mValidFrom) + TimeUnit.DAYS.toMillis(1));
  }

  /**
   * This method returns {@code true} if the {@link Valid} instance
   * is valid (has any relevant data), otherwise {@code false}
   */
  @Override
  public boolean isValid() {
    // validTo is not required, because getValidTo() can derive it from validFrom.
    return mCreatedAt != null && mValidFrom != null;
  }

  /**
   * @return a builder whose values have been initialized from the current object.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  @SuppressWarnings("UnusedDeclaration")
  public static final class Builder {

    private String mCreatedAt;
    private String mValidFrom;
    private String mValidTo;

    public Builder() {}

    /**
     * Initializes the builder with the values of an existing instance.
     *
     * @param valid the container
     */
    public Builder(Valid valid) {
      // Copies the stored validTo, which may be null. The derived value is never written back, so
      // a rebuilt instance still derives it.
      mCreatedAt = valid.mCreatedAt;
      mValidFrom = valid.mValidFrom;
      mValidTo = valid.mValidTo;
    }

    public Valid build() {
      return new Valid(this);
    }

    @JsonProperty("createdAt")
    public Builder createdAt(String createdAt) {
      mCreatedAt = createdAt;
      return this;
    }

    @JsonProperty("validFrom")
    public Builder validFrom(String validFrom) {
      mValidFrom = validFrom;
      return this;
    }

    @JsonProperty("validTo")
    public Builder validTo(String validTo) {
      mValidTo = validTo;
      return this;
    }
  }
}

/*
 * Holds top and bottom levels plus an optional altitude, read from JSON through the nested
 * Builder. A fresh builder starts top and bottom at -1 and altitude at null. hasAltitude tells
 * callers whether getAltitude holds a value.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@SuppressWarnings({"WeakerAccess", "unused"})
@JsonDeserialize(builder = DangerLevels.Builder.class)
public class DangerLevels implements Validatable {

  private final Integer mTop;

  private final Integer mBottom;

  private final Integer mAltitude;

  private DangerLevels(Builder builder) {
    mTop = builder.mTop;
    mBottom = builder.mBottom;
    mAltitude = builder.mAltitude;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Integer getAltitude() {
    return mAltitude;
  }

  // Unboxes mBottom, so if bottom was set to null this throws NullPointerException; check isValid
  // first. getTop behaves the same way.
  public int getBottom() {
    return mBottom;
  }

  public int getTop() {
    return mTop;
  }

  @JsonIgnore
  public boolean hasAltitude() {
    return mAltitude != null;
  }

  @Override
  public boolean isValid() {
    // With the default builder values, top and bottom are -1, not null, so this returns true
    // unless JSON or a caller set one of them to null.
    return mTop != null && mBottom != null;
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

    private Integer mTop;
    private Integer mBottom;
    private Integer mAltitude;

    public Builder() {
      // When JSON has no "top" or "bottom", these -1 values remain and getTop()/getBottom() return
      // -1.
      mTop = -1;
      mBottom = -1;

      // NO altitude present
      mAltitude = null;
    }

    public Builder(final DangerLevels src) {
      mTop = src.mTop;
      mBottom = src.mBottom;
      mAltitude = src.mAltitude;
    }

    @JsonProperty("altitude")
    public Builder altitude(Integer altitude) {
      this.mAltitude = altitude;
      return this;
    }

    @JsonProperty("bottom")
    public Builder bottom(Integer bottom) {
      this.mBottom = bottom;
      return this;
    }

    public DangerLevels build() {
      return new DangerLevels(this);
    }

    @JsonProperty("top")
    public Builder top(Integer top) {
      this.mTop = top;
      return this;
    }
  }
}

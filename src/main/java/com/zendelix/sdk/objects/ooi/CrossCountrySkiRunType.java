/*
 * Holds a ski run's technique Type and its OpenState, both read from JSON through the nested
 * Builder. The private constructor replaces a null type or a null open state with its UNKNOWN
 * constant, so neither getter ever returns null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@SuppressWarnings("unused")
@JsonDeserialize(builder = CrossCountrySkiRunType.Builder.class)
public class CrossCountrySkiRunType {

  private final Type mType;

  private final OpenState mOpenState;

  private CrossCountrySkiRunType(Builder builder) {
    // Example: JSON without "type" leaves builder.mType null, so mType becomes Type.UNKNOWN; a
    // missing "openState" gives OpenState.UNKNOWN the same way.
    mType = builder.mType != null ? builder.mType : Type.UNKNOWN;
    mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
  }

  public static Builder builder() {
    return new Builder();
  }

  public OpenState getOpenState() {
    return mOpenState;
  }

  public Type getType() {
    return mType;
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

    private Type mType;
    private OpenState mOpenState;

    public Builder() {
    }

    // The source values are already defaulted, so a rebuilt copy keeps UNKNOWN instead of going
    // back to null.
    public Builder(final CrossCountrySkiRunType src) {
      mType = src.mType;
      mOpenState = src.mOpenState;
    }

    public CrossCountrySkiRunType build() {
      return new CrossCountrySkiRunType(this);
    }

    @JsonProperty("openState")
    public Builder openState(OpenState openState) {
      this.mOpenState = openState;
      return this;
    }

    @JsonProperty("type")
    public Builder type(Type type) {
      this.mType = type;
      return this;
    }
  }

  /**
   * The JsonProperty name of each constant matches its mRawValue, so JSON text and mRawValue use
   * the same strings.
   */
  public enum Type {

    @JsonProperty("classic")
    CLASSIC("classic"),
    @JsonProperty("skating")
    SKATING("skating"),
    @JsonProperty("unknown")
    UNKNOWN("unknown");

    public final String mRawValue;

    Type(String rawValue) {
      mRawValue = rawValue;
    }
  }
}

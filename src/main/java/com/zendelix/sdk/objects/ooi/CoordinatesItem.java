package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = CoordinatesItem.Builder.class)
public class CoordinatesItem implements Validatable {

  private final String mTitle;

  private final Type mType;

  private final String mValue;

  private CoordinatesItem(Builder builder) {
    mTitle = builder.mTitle;
    // A null type falls back to OTHER, so getType() never returns null. The fallback is stored in
    // the field, so newBuilder() carries OTHER forward rather than null.
    mType = builder.mType != null ? builder.mType : Type.OTHER;
    mValue = builder.mValue;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getTitle() {
    return mTitle;
  }

  public Type getType() {
    return mType;
  }

  public String getValue() {
    return mValue;
  }

  @Override
  public boolean isValid() {
    // Title and value are required. The type is not, because it always has a fallback.
    return mTitle != null && mValue != null;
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
    private Type mType;
    private String mValue;

    public Builder() {
    }

    public Builder(final CoordinatesItem src) {
      mTitle = src.mTitle;
      mType = src.mType;
      mValue = src.mValue;
    }

    public CoordinatesItem build() {
      return new CoordinatesItem(this);
    }

    @JsonProperty("title")
    public Builder title(String title) {
      this.mTitle = title;
      return this;
    }

    @JsonProperty("type")
    public Builder type(Type type) {
      this.mType = type;
      return this;
    }

    @JsonProperty("value")
    public Builder value(String value) {
      this.mValue = value;
      return this;
    }
  }

  // Each raw value equals its @JsonProperty name, so from() and Jackson accept the same strings.
  public enum Type {

    @JsonProperty("utm")
    UTM("utm"),
    @JsonProperty("dd")
    DD("dd"),
    @JsonProperty("dms")
    DMS("dms"),
    @JsonProperty("w3w")
    W3W("w3w"),
    @JsonProperty("other")
    OTHER("other");

    public final String mRawValue;

    Type(String rawValue) {
      mRawValue = rawValue;
    }

    /**
     * Factory method to create a {@link Type} instance from its raw value.
     *
     * @param rawValue the raw internal value
     * @return A {@link Type} instance or {@code null} if the raw value could not be matched
     */
    public static Type from(String rawValue) {
      // The match is exact and case-sensitive: "UTM" gives null, not UTM. A null rawValue also
      // gives null, because equals(null) is false.
      for (Type value : values()) {
        if (value.mRawValue.equals(rawValue)) {
          return value;
        }
      }
      return null;
    }
  }
}

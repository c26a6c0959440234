/*
 * Immutable description of a pole: three PlatformDataObject types (pole, mounting, footing) and
 * two integer measurements, diameter and length. Jackson creates it through Builder, calling the
 * no-argument constructor, the matching @JsonProperty setters and then build(). newBuilder()
 * copies every field back into a Builder for modified copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

/**
 * The class holding representation data of a pole object
 */
@JsonDeserialize(builder = Pole.Builder.class)
public class Pole {

  private final PlatformDataObject mPoleType;
  private final PlatformDataObject mMountingType;
  private final PlatformDataObject mFootingType;
  /**
   * Primitive int, so a JSON document without "diameter" or "length" yields 0 rather than null,
   * and a missing value cannot be told apart from a real zero.
   */
  private final int mDiameter;
  private final int mLength;

  private Pole(Builder builder) {
    mPoleType = builder.mPoleType;
    mMountingType = builder.mMountingType;
    mFootingType = builder.mFootingType;
    mDiameter = builder.mDiameter;
    mLength = builder.mLength;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getDiameter() {
    return mDiameter;
  }

  public PlatformDataObject getFootingType() {
    return mFootingType;
  }

  public int getLength() {
    return mLength;
  }

  public PlatformDataObject getMountingType() {
    return mMountingType;
  }

  public PlatformDataObject getPoleType() {
    return mPoleType;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private PlatformDataObject mPoleType;
    private PlatformDataObject mMountingType;
    private PlatformDataObject mFootingType;
    private int mDiameter;
    private int mLength;

    public Builder(Pole pole) {
      // The PlatformDataObject references are shared with the source Pole, not duplicated.
      mPoleType = pole.mPoleType;
      mMountingType = pole.mMountingType;
      mFootingType = pole.mFootingType;
      mDiameter = pole.mDiameter;
      mLength = pole.mLength;
    }

    public Builder() {
      // empty
    }

    /**
     * No field is required or checked, so building an empty Builder gives null types and zero
     * measurements.
     */
    public Pole build() {
      return new Pole(this);
    }

    @JsonProperty("diameter")
    public Builder diameter(int diameter) {
      mDiameter = diameter;
      return this;
    }

    @JsonProperty("footingType")
    public Builder footingType(PlatformDataObject footingType) {
      mFootingType = footingType;
      return this;
    }

    @JsonProperty("length")
    public Builder length(int length) {
      mLength = length;
      return this;
    }

    @JsonProperty("mountingType")
    public Builder mountingType(PlatformDataObject mountingType) {
      mMountingType = mountingType;
      return this;
    }

    @JsonProperty("poleType")
    public Builder poleType(PlatformDataObject poleType) {
      mPoleType = poleType;
      return this;
    }
  }

}

/*
 * Represents a difficulty entry that extends IdObject, with type, title and value strings and a
 * normalized integer. It is built, and read from JSON, through a Builder that extends BaseBuilder
 * and passes itself to the IdObject constructor. getDifficultyLabel maps the normalized number to
 * a DifficultyLabel. isValid adds checks on the three strings to the base IdObject check.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@SuppressWarnings("unused")
@JsonDeserialize(builder = Difficulty.Builder.class)
public class Difficulty extends IdObject {

  private final String mType;

  private final String mTitle;

  private final String mValue;

  private final int mNormalized;

  private Difficulty(Builder builder) {
    super(builder);
    mType = builder.mType;
    mTitle = builder.mTitle;
    mValue = builder.mValue;
    mNormalized = builder.mNormalized;
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getNormalized() {
    return mNormalized;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getType() {
    return mType;
  }

  public String getValue() {
    return mValue;
  }

  /**
   * JsonIgnore keeps this derived label out of Jackson's property handling, since it is computed
   * from mNormalized.
   */
  @JsonIgnore
  public DifficultyLabel getDifficultyLabel() {
    // Mapping: 0 gives EASY, 1 gives MODERATE, 2 gives DIFFICULT, and any other value, such as -1
    // or 3, gives UNKNOWN.
    if (mNormalized == 2) {
      return DifficultyLabel.DIFFICULT;
    } else if (mNormalized == 1) {
      return DifficultyLabel.MODERATE;
    } else if (mNormalized == 0) {
      return DifficultyLabel.EASY;
    } else {
      return DifficultyLabel.UNKNOWN;
    }
  }

  @Override
  public boolean isValid() {
    // mNormalized is not checked, so any integer passes; only the base check and the three strings
    // decide.
    return super.isValid()
      && mType != null
      && mTitle != null
      && mValue != null;
  }

  @SuppressWarnings("unused")
  public static final class Builder extends BaseBuilder<Builder, Difficulty> {

    private String mType;
    private String mTitle;
    private String mValue;
    /**
     * Defaults to 0 when JSON has no "normalized", so a missing value reads as EASY in
     * getDifficultyLabel rather than UNKNOWN.
     */
    private int mNormalized;

    public Builder() {
    }

    public Builder(final Difficulty src) {
      // Lets the base builder copy the IdObject part of src before this class's own fields are
      // copied.
      super(src);
      mType = src.mType;
      mTitle = src.mTitle;
      mValue = src.mValue;
      mNormalized = src.mNormalized;
    }

    @Override
    public Difficulty build() {
      return new Difficulty(this);
    }

    @JsonProperty("normalized")
    public Builder normalized(int normalized) {
      this.mNormalized = normalized;
      return this;
    }

    /**
     * Returns this with the concrete Builder type named in BaseBuilder's type parameters.
     */
    @Override
    public Builder self() {
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      this.mTitle = title;
      return this;
    }

    @JsonProperty("type")
    public Builder type(String type) {
      this.mType = type;
      return this;
    }

    @JsonProperty("value")
    public Builder value(String value) {
      this.mValue = value;
      return this;
    }
  }
}

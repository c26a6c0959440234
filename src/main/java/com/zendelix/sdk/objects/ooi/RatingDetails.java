/*
 * Immutable count of ratings per star level, from one to five, each stored as an int. Jackson
 * fills it through Builder's @JsonProperty setters and build(). newBuilder() returns a Builder
 * preloaded with all five counts so that one count can be changed in a copy. No total or average
 * is computed here.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RatingDetails.Builder.class)
public class RatingDetails {

  /**
   * Missing counts default to 0. Nothing rejects negative values or relates the counts to any
   * total.
   */
  private final int mOneStar;
  private final int mTwoStar;
  private final int mThreeStar;
  private final int mFourStar;
  private final int mFiveStar;

  private RatingDetails(Builder builder) {
    mOneStar = builder.mOneStar;
    mTwoStar = builder.mTwoStar;
    mThreeStar = builder.mThreeStar;
    mFourStar = builder.mFourStar;
    mFiveStar = builder.mFiveStar;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getFiveStar() {
    return mFiveStar;
  }

  public int getFourStar() {
    return mFourStar;
  }

  public int getOneStar() {
    return mOneStar;
  }

  public int getThreeStar() {
    return mThreeStar;
  }

  public int getTwoStar() {
    return mTwoStar;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private int mOneStar;
    private int mTwoStar;
    private int mThreeStar;
    private int mFourStar;
    private int mFiveStar;

    public Builder() {
      // empty
    }

    /**
     * Copies every count, so calling fiveStar(n) on the result changes only that level.
     */
    public Builder(RatingDetails ratingDetails) {
      mOneStar = ratingDetails.mOneStar;
      mTwoStar = ratingDetails.mTwoStar;
      mThreeStar = ratingDetails.mThreeStar;
      mFourStar = ratingDetails.mFourStar;
      mFiveStar = ratingDetails.mFiveStar;
    }

    /**
     * A level that was never set stays 0, so building from an empty Builder gives all-zero counts.
     */
    public RatingDetails build() {
      return new RatingDetails(this);
    }

    @JsonProperty("fiveStar")
    public Builder fiveStar(int fiveStar) {
      mFiveStar = fiveStar;
      return this;
    }

    @JsonProperty("fourStar")
    public Builder fourStar(int fourStar) {
      mFourStar = fourStar;
      return this;
    }

    @JsonProperty("oneStar")
    public Builder oneStar(int oneStar) {
      mOneStar = oneStar;
      return this;
    }

    @JsonProperty("threeStar")
    public Builder threeStar(int threeStar) {
      mThreeStar = threeStar;
      return this;
    }

    @JsonProperty("twoStar")
    public Builder twoStar(int twoStar) {
      mTwoStar = twoStar;
      return this;
    }
  }

}

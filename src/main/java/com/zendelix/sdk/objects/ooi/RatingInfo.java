/*
 * Immutable set of six integer ratings: stamina, difficulty, landscape, experience, technique and
 * risk potential. Jackson fills it through Builder and build(), and newBuilder() copies all six
 * into a Builder. getDifficultyLabel() derives a coarse DifficultyLabel from the difficulty number
 * and is kept out of JSON output.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RatingInfo.Builder.class)
public class RatingInfo {

  /**
   * All ratings are primitives, so a missing JSON property yields 0. For difficulty, that means
   * getDifficultyLabel() returns UNKNOWN.
   */
  private final int mStamina;
  private final int mDifficulty;
  private final int mLandscape;
  private final int mExperience;
  private final int mTechnique;
  private final int mRiskPotential;

  @JsonIgnore
  public DifficultyLabel getDifficultyLabel() {
    // Checks from the highest value down, so every value from 3 upward (for example 3 or 7) maps
    // to DIFFICULT; only exactly 2 and exactly 1 give MODERATE and EASY.
    if (mDifficulty >= 3) {
      return DifficultyLabel.DIFFICULT;
    }

    if (mDifficulty == 2) {
      return DifficultyLabel.MODERATE;
    }

    if (mDifficulty == 1) {
      return DifficultyLabel.EASY;
    }

    // Reached for 0, which is the default when "difficulty" is absent, and for any negative
    // number.
    return DifficultyLabel.UNKNOWN;
  }

  private RatingInfo(Builder builder) {
    mStamina = builder.mStamina;
    mDifficulty = builder.mDifficulty;
    mLandscape = builder.mLandscape;
    mExperience = builder.mExperience;
    mTechnique = builder.mTechnique;
    mRiskPotential = builder.mRiskPotential;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getDifficulty() {
    return mDifficulty;
  }

  public int getExperience() {
    return mExperience;
  }

  public int getLandscape() {
    return mLandscape;
  }

  public int getRiskPotential() {
    return mRiskPotential;
  }

  public int getStamina() {
    return mStamina;
  }

  public int getTechnique() {
    return mTechnique;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private int mStamina;
    private int mDifficulty;
    private int mLandscape;
    private int mExperience;
    private int mTechnique;
    private int mRiskPotential;

    public Builder(RatingInfo ratingInfo) {
      mStamina = ratingInfo.mStamina;
      mDifficulty = ratingInfo.mDifficulty;
      mLandscape = ratingInfo.mLandscape;
      mExperience = ratingInfo.mExperience;
      mTechnique = ratingInfo.mTechnique;
      mRiskPotential = ratingInfo.mRiskPotential;
    }

    public Builder() {
      // empty
    }

    public RatingInfo build() {
      return new RatingInfo(this);
    }

    @JsonProperty("difficulty")
    public Builder difficulty(int difficulty) {
      mDifficulty = difficulty;
      return this;
    }

    @JsonProperty("experience")
    public Builder experience(int experience) {
      mExperience = experience;
      return this;
    }

    @JsonProperty("landscape")
    public Builder landscape(int landscape) {
      mLandscape = landscape;
      return this;
    }

    @JsonProperty("riskPotential")
    public Builder riskPotential(int riskPotential) {
      mRiskPotential = riskPotential;
      return this;
    }

    @JsonProperty("stamina")
    public Builder stamina(int stamina) {
      mStamina = stamina;
      return this;
    }

    @JsonProperty("technique")
    public Builder technique(int technique) {
      mTechnique = technique;
      return this;
    }
  }

}

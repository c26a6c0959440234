package com.zendelix.sdk.objects.weather;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A Clouds model object.
 */
@JsonDeserialize(builder = Clouds.Builder.class)
public class Clouds {

  /**
   * This is a primitive int, so a response without "coverage" yields 0. That cannot be told apart
   * from a reported coverage of 0%.
   */
  private final int mCoverage;

  private Clouds(Builder builder) {
    mCoverage = builder.mCoverage;
  }

  /**
   * Returns a new Clouds builder.
   */
  @NonNull
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns the estimated degree of cloud coverage in %.
   */
  public int getCoverage() {
    return mCoverage;
  }

  /**
   * Returns a new Clouds builder containing all current values.
   */
  @NonNull
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * The class Builder for Clouds.
   */
  public static final class Builder {

    private int mCoverage;

    public Builder(Clouds model) {
      mCoverage = model.mCoverage;
    }

    /**
     * Constructs a new instance of {@link Clouds.Builder}.
     */
    public Builder() {
    }

    /**
     * Returns a new Clouds instance initialized with the current configuration of the builder.
     */
    @NonNull
    public Clouds build() {
      return new Clouds(this);
    }

    /**
     * The estimated degree of cloud coverage in %.
     */
    @NonNull
    @JsonProperty("coverage")
    public Builder coverage(int coverage) {
      // No range check is made. Values outside 0 to 100 are stored as received.
      mCoverage = coverage;
      return this;
    }

  }

}

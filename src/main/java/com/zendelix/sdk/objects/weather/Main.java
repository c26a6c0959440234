package com.zendelix.sdk.objects.weather;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A Main model object.
 */
@JsonDeserialize(builder = Main.Builder.class)
public class Main {

  /**
   * This is held as an Importance, not as a number. Jackson maps the "probabilityOfThunderstorm"
   * value onto that type.
   */
  private final Importance mProbabilityOfThunderstorm;

  /**
   * This is a primitive double, so a response without "hoursOfSun" reads as 0.0, the same as a day
   * with no sun at all. Fractions such as 2.5 hours are kept.
   */
  private final double mHoursOfSun;

  private Main(Builder builder) {
    mProbabilityOfThunderstorm = builder.mProbabilityOfThunderstorm;
    mHoursOfSun = builder.mHoursOfSun;
  }

  /**
   * Returns a new Main builder.
   */
  @NonNull
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns the predicted duration of sun.
   */
  public double getHoursOfSun() {
    return mHoursOfSun;
  }

  /**
   * Returns the probability of a thunderstorm.
   */
  @NonNull
  public Importance getProbabilityOfThunderstorm() {
    return mProbabilityOfThunderstorm;
  }

  /**
   * Returns a new Main builder containing all current values.
   */
  @NonNull
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * The class Builder for Main.
   */
  public static final class Builder {

    private Importance mProbabilityOfThunderstorm;
    private double mHoursOfSun;

    public Builder(Main model) {
      mProbabilityOfThunderstorm = model.mProbabilityOfThunderstorm;
      mHoursOfSun = model.mHoursOfSun;
    }

    /**
     * Constructs a new instance of {@link Main.Builder}.
     */
    public Builder() {
    }

    /**
     * Returns a new Main instance initialized with the current configuration of the builder.
     */
    @NonNull
    public Main build() {
      return new Main(this);
    }

    /**
     * The predicted duration of sun.
     */
    @NonNull
    @JsonProperty("hoursOfSun")
    public Builder hoursOfSun(double hoursOfSun) {
      mHoursOfSun = hoursOfSun;
      return this;
    }

    /**
     * The probability of a thunderstorm.
     */
    @NonNull
    @JsonProperty("probabilityOfThunderstorm")
    public Builder probabilityOfThunderstorm(@NonNull Importance probabilityOfThunderstorm) {
      mProbabilityOfThunderstorm = probabilityOfThunderstorm;
      return this;
    }

  }

}

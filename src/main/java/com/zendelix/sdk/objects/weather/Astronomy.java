package com.zendelix.sdk.objects.weather;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An Astronomy model object.
 */
@JsonDeserialize(builder = Astronomy.Builder.class)
public class Astronomy {

  /**
   * Both times stay as the raw strings from the response. Nothing here parses them, so callers
   * must handle the ISO-8601 text and its offset themselves.
   */
  private final String mSunrise;
  private final String mSunset;

  private Astronomy(Builder builder) {
    mSunrise = builder.mSunrise;
    mSunset = builder.mSunset;
  }

  /**
   * Returns a new Astronomy builder.
   */
  @NonNull
  public static Builder builder() {
    // Jackson creates the builder through its public no-argument constructor, not through this
    // factory, so that constructor must stay.
    return new Builder();
  }

  /**
   * Returns the time of sunrise (if it occurs on this day). (ISO-8601)
   */
  @Nullable
  public String getSunrise() {
    return mSunrise;
  }

  /**
   * Returns the time of sunset (if it occurs on this day). (ISO-8601)
   */
  @Nullable
  public String getSunset() {
    return mSunset;
  }

  /**
   * Returns a new Astronomy builder containing all current values.
   */
  @NonNull
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * The class Builder for Astronomy.
   */
  public static final class Builder {

    private String mSunrise;
    private String mSunset;

    public Builder(Astronomy model) {
      mSunrise = model.mSunrise;
      mSunset = model.mSunset;
    }

    /**
     * Constructs a new instance of {@link Astronomy.Builder}.
     */
    public Builder() {
    }

    /**
     * Returns a new Astronomy instance initialized with the current configuration of the builder.
     */
    @NonNull
    public Astronomy build() {
      // Jackson finds this method by its default name, build. Renaming it breaks deserialization
      // of every object that nests an Astronomy.
      return new Astronomy(this);
    }

    /**
     * The time of sunrise (if it occurs on this day). (ISO-8601)
     */
    @NonNull
    @JsonProperty("sunrise")
    public Builder sunrise(@Nullable String sunrise) {
      // Null is a regular value here: it marks a day on which the sunrise does not occur, and the
      // getter returns it unchanged.
      mSunrise = sunrise;
      return this;
    }

    /**
     * The time of sunset (if it occurs on this day). (ISO-8601)
     */
    @NonNull
    @JsonProperty("sunset")
    public Builder sunset(@Nullable String sunset) {
      mSunset = sunset;
      return this;
    }

  }

}

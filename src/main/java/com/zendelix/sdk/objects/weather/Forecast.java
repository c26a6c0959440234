package com.zendelix.sdk.objects.weather;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Texts;

/**
 * A Forecast model object.
 */
@JsonDeserialize(builder = Forecast.Builder.class)
public class Forecast {

  /**
   * Forecast does not implement Validatable and build() checks nothing. The non-null getters for
   * main, texts, astronomy and icon hold only if the response or the caller supplied those
   * objects.
   */
  private final Main mMain;
  private final Texts mTexts;
  private final Precipitation mPrecipitation;
  private final Clouds mClouds;
  private final Wind mWind;
  private final Temperature mTemperature;
  private final Astronomy mAstronomy;
  private final Icon mIcon;
  /**
   * This is a primitive, so a response without "isNight" yields false.
   */
  private final boolean mIsNight;

  private Forecast(Builder builder) {
    mMain = builder.mMain;
    mTexts = builder.mTexts;
    mPrecipitation = builder.mPrecipitation;
    mClouds = builder.mClouds;
    mWind = builder.mWind;
    mTemperature = builder.mTemperature;
    mAstronomy = builder.mAstronomy;
    mIcon = builder.mIcon;
    mIsNight = builder.mIsNight;
  }

  /**
   * Returns a new Forecast builder.
   */
  @NonNull
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns the astronomy data.
   */
  @NonNull
  public Astronomy getAstronomy() {
    // Even when this object is present, its sunrise and sunset may each be null.
    return mAstronomy;
  }

  /**
   * Returns the estimated cloud coverage.
   */
  @Nullable
  public Clouds getClouds() {
    return mClouds;
  }

  /**
   * Returns information about the icon.
   */
  @NonNull
  public Icon getIcon() {
    return mIcon;
  }

  /**
   * Returns the main weather data.
   */
  @NonNull
  public Main getMain() {
    return mMain;
  }

  /**
   * Returns the precipitation.
   */
  @Nullable
  public Precipitation getPrecipitation() {
    return mPrecipitation;
  }

  /**
   * Returns the estimated temperatures.
   */
  @Nullable
  public Temperature getTemperature() {
    return mTemperature;
  }

  /**
   * Returns a {@link Texts} object holding texts to describe the weather.
   */
  @NonNull
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * Returns the estimated wind.
   */
  @Nullable
  public Wind getWind() {
    return mWind;
  }

  /**
   * Returns <code>true</code>, if the night is present on the queried day.
   */
  @JsonProperty("isNight")
  public boolean isNight() {
    // The same Jackson rule applies as for Day.isWeekend(): the annotation keeps the serialized
    // key "isNight" rather than "night".
    return mIsNight;
  }

  /**
   * Returns a new Forecast builder containing all current values.
   */
  @NonNull
  public Builder newBuilder() {
    // The builder copies references only, so nested objects such as Main and Icon are shared with
    // this instance. Those two classes have only final fields and cannot be changed through the
    // shared reference.
    return new Builder(this);
  }

  /**
   * The class Builder for Forecast.
   */
  public static final class Builder {

    private Main mMain;
    private Texts mTexts;
    private Precipitation mPrecipitation;
    private Clouds mClouds;
    private Wind mWind;
    private Temperature mTemperature;
    private Astronomy mAstronomy;
    private Icon mIcon;
    private boolean mIsNight;

    public Builder(Forecast model) {
      mMain = model.mMain;
      mTexts = model.mTexts;
      mPrecipitation = model.mPrecipitation;
      mClouds = model.mClouds;
      mWind = model.mWind;
      mTemperature = model.mTemperature;
      mAstronomy = model.mAstronomy;
      mIcon = model.mIcon;
      mIsNight = model.mIsNight;
    }

    /**
     * Constructs a new instance of {@link Forecast.Builder}.
     */
    public Builder() {
    }

    /**
     * The astronomy data.
     */
    @NonNull
    @JsonProperty("astronomy")
    public Builder astronomy(@NonNull Astronomy astronomy) {
      // Unlike clouds, wind, precipitation and temperature, this setter is declared non-null. The
      // annotation is not checked at runtime.
      mAstronomy = astronomy;
      return this;
    }

    /**
     * Returns a new Forecast instance initialized with the current configuration of the builder.
     */
    @NonNull
    public Forecast build() {
      // Jackson locates this method by its default name, build. Renaming it breaks deserialization
      // of Day and Period, which both nest Forecast.
      return new Forecast(this);
    }

    /**
     * The estimated cloud coverage.
     */
    @NonNull
    @JsonProperty("clouds")
    public Builder clouds(@Nullable Clouds clouds) {
      mClouds = clouds;
      return this;
    }

    /**
     * Information about the icon.
     */
    @NonNull
    @JsonProperty("icon")
    public Builder icon(@NonNull Icon icon) {
      mIcon = icon;
      return this;
    }

    /**
     * If the night is present on the queried day.
     */
    @NonNull
    @JsonProperty("isNight")
    public Builder isNight(boolean isNight) {
      mIsNight = isNight;
      return this;
    }

    /**
     * The main weather data.
     */
    @NonNull
    @JsonProperty("main")
    public Builder main(@NonNull Main main) {
      mMain = main;
      return this;
    }

    /**
     * The precipitation.
     */
    @NonNull
    @JsonProperty("precipitation")
    public Builder precipitation(@Nullable Precipitation precipitation) {
      mPrecipitation = precipitation;
      return this;
    }

    /**
     * The estimated temperatures.
     */
    @NonNull
    @JsonProperty("temperature")
    public Builder temperature(@Nullable Temperature temperature) {
      mTemperature = temperature;
      return this;
    }

    /**
     * Get a {@link Texts} object holding texts to describe the weather.
     */
    @NonNull
    @JsonProperty("texts")
    public Builder texts(@NonNull Texts texts) {
      mTexts = texts;
      return this;
    }

    /**
     * The estimated wind.
     */
    @NonNull
    @JsonProperty("wind")
    public Builder wind(@Nullable Wind wind) {
      mWind = wind;
      return this;
    }

  }

}

package com.zendelix.sdk.objects.weather;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A Period model object.
 */
@JsonDeserialize(builder = Period.Builder.class)
public class Period implements Validatable {

  private final String mBegin;

  private final String mEnd;

  private final String mTitle;

  private final Forecast mForecast;

  /**
   * The hours are boxed Integers rather than ints, so a missing hour stays null and isValid() can
   * detect it.
   */
  private final Integer mBeginHour;

  private final Integer mEndHour;

  private Period(Builder builder) {
    mBegin = builder.mBegin;
    mEnd = builder.mEnd;
    mTitle = builder.mTitle;
    mForecast = builder.mForecast;
    mBeginHour = builder.mBeginHour;
    mEndHour = builder.mEndHour;
  }

  /**
   * Returns a new Period builder.
   */
  @NonNull
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns the begin of the period. (ISO-8601)
   */
  @NonNull
  public String getBegin() {
    return mBegin;
  }

  /**
   * Returns the begin hour of the day.
   */
  @IntRange(from = 0L, to = 23L)
  public int getBeginHour() {
    // Unboxing throws a NullPointerException when no begin hour was set. Call this only on a
    // period for which isValid() returns true.
    return mBeginHour.intValue();
  }

  /**
   * Returns the end of the period. (ISO-8601)
   */
  @NonNull
  public String getEnd() {
    return mEnd;
  }

  /**
   * Returns the end hour of the day.
   */
  @IntRange(from = 0L, to = 23L)
  public int getEndHour() {
    // As with getBeginHour(), unboxing throws a NullPointerException when the end hour is null.
    return mEndHour.intValue();
  }

  /**
   * Returns the corresponding forecast.
   */
  @Nullable
  public Forecast getForecast() {
    return mForecast;
  }

  /**
   * Returns the title of the period.
   */
  @NonNull
  public String getTitle() {
    return mTitle;
  }

  /**
   * Title and forecast are not required here, although getTitle() is declared non-null. A valid
   * period can therefore still return null from getTitle().
   */
  @Override
  public boolean isValid() {
    return mBegin != null && mEnd != null && mBeginHour != null && mEndHour != null;
  }

  /**
   * Returns a new Period builder containing all current values.
   */
  @NonNull
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * The class Builder for Period.
   */
  public static final class Builder {

    private String mBegin;
    private String mEnd;
    private Integer mBeginHour;
    private Integer mEndHour;
    private String mTitle;
    private Forecast mForecast;

    public Builder(Period model) {
      mBegin = model.mBegin;
      mEnd = model.mEnd;
      mBeginHour = model.mBeginHour;
      mEndHour = model.mEndHour;
      mTitle = model.mTitle;
      mForecast = model.mForecast;
    }

    /**
     * Constructs a new instance of {@link Period.Builder}.
     */
    public Builder() {
    }

    /**
     * The begin of the period. (ISO-8601)
     */
    @NonNull
    @JsonProperty("begin")
    public Builder begin(@NonNull String begin) {
      mBegin = begin;
      return this;
    }

    /**
     * The begin hour of the day.
     */
    @NonNull
    @JsonProperty("beginHour")
    public Builder beginHour(@NonNull @IntRange(from = 0L, to = 23L) Integer beginHour) {
      // @IntRange is checked by lint only. A value such as 24 or -1 is stored without error.
      mBeginHour = beginHour;
      return this;
    }

    /**
     * Returns a new Period instance initialized with the current configuration of the builder.
     */
    @NonNull
    public Period build() {
      return new Period(this);
    }

    /**
     * The end of the period. (ISO-8601)
     */
    @NonNull
    @JsonProperty("end")
    public Builder end(@NonNull String end) {
      mEnd = end;
      return this;
    }

    /**
     * The end hour of the day.
     */
    @NonNull
    @JsonProperty("endHour")
    public Builder endHour(@NonNull @IntRange(from = 0L, to = 23L) Integer endHour) {
      mEndHour = endHour;
      return this;
    }

    /**
     * The corresponding forecast.
     */
    @NonNull
    @JsonProperty("forecast")
    public Builder forecast(@Nullable Forecast forecast) {
      mForecast = forecast;
      return this;
    }

    /**
     * The title of the period.
     */
    @NonNull
    @JsonProperty("title")
    public Builder title(@NonNull String title) {
      mTitle = title;
      return this;
    }

  }

}

package com.zendelix.sdk.objects.weather;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A Day model object.
 */
@JsonDeserialize(builder = Day.Builder.class)
public class Day implements Validatable {

  private final String mTitle;

  private final String mWeekday;

  private final String mWeekdayShort;

  private final String mDate;

  private final Forecast mForecast;

  private final List<Period> mPeriods;

  private final boolean mIsWeekend;

  private Day(Builder builder) {
    mTitle = builder.mTitle;
    mWeekday = builder.mWeekday;
    mWeekdayShort = builder.mWeekdayShort;
    mDate = builder.mDate;
    mForecast = builder.mForecast;
    // Periods go through CollectionUtils.safeCopy both here and in the copying builder
    // constructor. Keep both calls in step when changing how the list is stored.
    mPeriods = CollectionUtils.safeCopy(builder.mPeriods);
    mIsWeekend = builder.mIsWeekend;
  }

  /**
   * Returns a new Day builder.
   */
  @NonNull
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns the date of this day. (ISO-8601)
   */
  @NonNull
  public String getDate() {
    return mDate;
  }

  /**
   * Returns the corresponding forecast.
   */
  @Nullable
  public Forecast getForecast() {
    return mForecast;
  }

  /**
   * Returns not empty, if there is a more precise forecast for this day.
   */
  @NonNull
  public List<Period> getPeriods() {
    return mPeriods;
  }

  /**
   * Returns the title of the day. (e.g. "today")
   */
  @NonNull
  public String getTitle() {
    return mTitle;
  }

  /**
   * Returns the weekday. (e.g. "Wednesday")
   */
  @NonNull
  public String getWeekday() {
    return mWeekday;
  }

  /**
   * Returns the short weekday. (e.g. "WED")
   */
  @NonNull
  public String getWeekdayShort() {
    return mWeekdayShort;
  }

  /**
   * Only the four strings count. A day without a forecast or periods is still valid, so callers
   * must check getForecast() for null themselves.
   */
  @Override
  public boolean isValid() {
    return mTitle != null && mWeekday != null && mWeekdayShort != null && mDate != null;
  }

  /**
   * Returns <code>true</code>, if the day is part of a weekend.
   */
  @JsonProperty("isWeekend")
  public boolean isWeekend() {
    // The getter carries @JsonProperty so Jackson writes this flag as "isWeekend", the key the
    // builder reads. Without it, Jackson would derive "weekend" from the is-prefix.
    return mIsWeekend;
  }

  /**
   * Returns a new Day builder containing all current values.
   */
  @NonNull
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * The class Builder for Day.
   */
  public static final class Builder {

    private String mTitle;
    private String mWeekday;
    private String mWeekdayShort;
    private String mDate;
    private Forecast mForecast;
    private List<Period> mPeriods;
    private boolean mIsWeekend;

    public Builder(Day model) {
      mTitle = model.mTitle;
      mWeekday = model.mWeekday;
      mWeekdayShort = model.mWeekdayShort;
      mDate = model.mDate;
      mForecast = model.mForecast;
      mPeriods = CollectionUtils.safeCopy(model.mPeriods);
      mIsWeekend = model.mIsWeekend;
    }

    /**
     * Constructs a new instance of {@link Day.Builder}.
     */
    public Builder() {
    }

    /**
     * Returns a new Day instance initialized with the current configuration of the builder.
     */
    @NonNull
    public Day build() {
      return new Day(this);
    }

    /**
     * The date of this day. (ISO-8601)
     */
    @NonNull
    @JsonProperty("date")
    public Builder date(@NonNull String date) {
      // The date, title, weekday and short weekday are all required by isValid(), but setting them
      // performs no check. build() accepts a day with any of them missing.
      mDate = date;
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
     * If this day is part of a weekend.
     */
    @NonNull
    @JsonProperty("isWeekend")
    public Builder isWeekend(boolean isWeekend) {
      // This is a primitive, so a response without the "isWeekend" key reads as false.
      mIsWeekend = isWeekend;
      return this;
    }

    /**
     * In case there is a more precise forecast for this day, this property holds its description.
     */
    @NonNull
    @JsonProperty("periods")
    public Builder periods(@Nullable List<Period> periods) {
      // Null is accepted here. A day with no finer forecast may have no periods at all.
      mPeriods = periods;
      return this;
    }

    /**
     * The title of the day. (e.g. "today")
     */
    @NonNull
    @JsonProperty("title")
    public Builder title(@NonNull String title) {
      mTitle = title;
      return this;
    }

    /**
     * The weekday. (e.g. "Wednesday")
     */
    @NonNull
    @JsonProperty("weekday")
    public Builder weekday(@NonNull String weekday) {
      mWeekday = weekday;
      return this;
    }

    /**
     * The short weekday. (e.g. "WED")
     */
    @NonNull
    @JsonProperty("weekdayShort")
    public Builder weekdayShort(@NonNull String weekdayShort) {
      mWeekdayShort = weekdayShort;
      return this;
    }

  }

}

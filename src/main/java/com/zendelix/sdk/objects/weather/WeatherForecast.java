/*
 * Holds one forecast for a location as an immutable object that Jackson assembles through the
 * nested Builder, from the JSON properties named on its setters. Construction copies each builder
 * field into a final field and passes the list of days through CollectionUtils.safeCopy.
 * newBuilder reverses that to make an editable builder from an existing forecast. Because build
 * accepts any combination of fields, isValid is the check that a deserialized forecast carries the
 * parts a caller needs before using it.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Weather forecast.
 */
@JsonDeserialize(builder = WeatherForecast.Builder.class)
public class WeatherForecast implements Validatable {

    private final Forecast mCurrent;

    private final RelatedOoi mFor;

    private final String mGeneratedAt;

    private final List<Day> mDays;

    private final String mIconBaseUrl;

    private final String mIssuedAt;

    private final ApiLocation mPoint;

    public static Builder builder() {
        return new Builder();
    }

    private WeatherForecast(final Builder builder) {
        mCurrent = builder.mCurrent;
        mFor = builder.mFor;
        mPoint = builder.mPoint;
        mGeneratedAt = builder.mGeneratedAt;
        mIssuedAt = builder.mIssuedAt;
        // The days list goes through safeCopy here and again in the copying Builder constructor,
        // so both directions of the builder round trip treat the list the same way.
        mDays = CollectionUtils.safeCopy(builder.mDays);
        mIconBaseUrl = builder.mIconBaseUrl;
    }

    /**
     * Weather at the moment.
     */
    public Forecast getCurrent() {
        return mCurrent;
    }

    /**
     * Daily forecasts.
     */
    public List<Day> getDays() {
        return mDays;
    }

    /**
     * Related outdoor object.
     */
    public RelatedOoi getFor() {
        return mFor;
    }

    /**
     * Timestamp when the forecast was generated.
     */
    public String getGeneratedAt() {
        return mGeneratedAt;
    }

    /**
     * The base URL of the used icon set.
     */
    public String getIconBaseUrl() {
        return mIconBaseUrl;
    }

    /**
     * Timestamp when the forecast was issued.
     */
    public String getIssuedAt() {
        return mIssuedAt;
    }

    /**
     * Location for which the forecast was made.
     */
    public ApiLocation getPoint() {
        return mPoint;
    }

    @Override
    public boolean isValid() {
        // Five fields must be non-null for the forecast to count as valid. mFor and mDays are not
        // checked, so a valid forecast may still have no related object and no daily entries.
        return mCurrent != null && mPoint != null && mGeneratedAt != null && mIssuedAt != null && mIconBaseUrl != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Setters may be called in any order and repeated, with the last value winning; none of them
     * rejects null.
     */
    public static final class Builder {

        private Forecast mCurrent;

        private List<Day> mDays;

        private RelatedOoi mFor;

        private String mGeneratedAt;

        private String mIconBaseUrl;

        private String mIssuedAt;

        private ApiLocation mPoint;

        public Builder() {
        }

        public Builder(final WeatherForecast source) {
            mCurrent = source.mCurrent;
            mFor = source.mFor;
            mPoint = source.mPoint;
            mGeneratedAt = source.mGeneratedAt;
            mIssuedAt = source.mIssuedAt;
            mDays = CollectionUtils.safeCopy(source.mDays);
            mIconBaseUrl = source.mIconBaseUrl;
        }

        public WeatherForecast build() {
            return new WeatherForecast(this);
        }

        @JsonProperty("current")
        public Builder current(final Forecast fixedValue) {
            mCurrent = fixedValue;
            return this;
        }

        @JsonProperty("days")
        public Builder days(final List<Day> fixedValue) {
            // The list is stored as given and only passes through safeCopy once build runs.
            mDays = fixedValue;
            return this;
        }

        /**
         * The method cannot take the JSON key as its name because for is a Java keyword, so the
         * annotation maps that property to this name.
         */
        @JsonProperty("for")
        public Builder forOoi(final RelatedOoi fixedValue) {
            mFor = fixedValue;
            return this;
        }

        @JsonProperty("generatedAt")
        public Builder generatedAt(final String fixedValue) {
            mGeneratedAt = fixedValue;
            return this;
        }

        @JsonProperty("iconBaseUrl")
        public Builder iconBaseUrl(final String fixedValue) {
            mIconBaseUrl = fixedValue;
            return this;
        }

        @JsonProperty("issuedAt")
        public Builder issuedAt(final String fixedValue) {
            mIssuedAt = fixedValue;
            return this;
        }

        @JsonProperty("point")
        public Builder point(final ApiLocation fixedValue) {
            mPoint = fixedValue;
            return this;
        }

    }

}

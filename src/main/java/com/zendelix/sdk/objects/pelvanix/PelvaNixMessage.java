/*
 * Represents one buddy beacon report: position, buddy, device details, battery, motion values,
 * GeoJson and two ISO 8601 timestamps. It is built either by Jackson or by hand through the nested
 * Builder. Besides plain getters it derives two clock-based values, getExpectNext and
 * getSecondsAgo, which compare the stored timestamps with System.currentTimeMillis at call time,
 * so repeated calls return different numbers. The class-level NON_NULL rule omits unset fields
 * when serializing.
 */
package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

/**
 * Object for buddy beacon message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = PelvaNixMessage.Builder.class)
public class PelvaNixMessage {

	private final boolean mIsSharingHistory;
	private final ApiLocation mPoint;
	private final Buddy mBuddy;
	private final DeviceInfo mDeviceInfo;
	private final Integer mBatteryPercent;
	private final Double mSpeed;
	private final Double mCourse;
	private final Double mAccuracy;
	private final GeoJson mGeoJson;
	private final String mMessageDateTime;
	private final String mExpectNextDateTime;

	/** Seconds until the next message is expected (rounded, never negative), or null if unknown. */
	public Integer getExpectNext() {
		if (mExpectNextDateTime == null) {
			return null;
		}
		// The clamp happens before rounding, so an expected time already in the past reports 0 and
		// not a negative wait.
		long diffMillis =
			Math.max(0L, TimestampUtils.millisFromIso8601Timestamp(mExpectNextDateTime) - System.currentTimeMillis());
		// Adding 500 ms before the truncating conversion rounds to the nearest second, with halves
		// going up: 2,499 ms becomes 2,999 and yields 2, while 2,500 ms becomes 3,000 and yields
		// 3.
		long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diffMillis + 500L);
		return (int) diffSeconds;
	}

	/** Seconds since the message was sent, or null if unknown. */
	public Integer getSecondsAgo() {
		if (mMessageDateTime == null) {
			return null;
		}
		// There is no clamp here, so a messageDateTime later than the local clock gives a negative
		// result.
		long diffMillis = System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(mMessageDateTime);
		// toSeconds truncates toward zero instead of rounding: 4,999 ms yields 4 and -1,500 ms
		// yields -1.
		long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diffMillis);
		return (int) diffSeconds;
	}

	private PelvaNixMessage(Builder builder) {
		mIsSharingHistory = builder.mIsSharingHistory;
		mPoint = builder.mPoint;
		mBuddy = builder.mBuddy;
		mDeviceInfo = builder.mDeviceInfo;
		mBatteryPercent = builder.mBatteryPercent;
		mSpeed = builder.mSpeed;
		mCourse = builder.mCourse;
		mAccuracy = builder.mAccuracy;
		mGeoJson = builder.mGeoJson;
		mMessageDateTime = builder.mMessageDateTime;
		mExpectNextDateTime = builder.mExpectNextDateTime;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**  The accuracy. */
	public Double getAccuracy() {
		return mAccuracy;
	}

	/**  The battery remaining, in percent. */
	public Integer getBatteryPercent() {
		return mBatteryPercent;
	}

	/**  The buddy. */
	public Buddy getBuddy() {
		return mBuddy;
	}

	/**  The course. */
	public Double getCourse() {
		return mCourse;
	}

	/**  The device info. */
	public DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}

	/** The ISO 8601 timestamp at which the next message is expected. */
	public String getExpectNextDateTime() {
		return mExpectNextDateTime;
	}

	/**  The message value as GeoJson object. */
	public GeoJson getGeoJson() {
		return mGeoJson;
	}

	/** Timestamp at which the message was sent. */
	public String getMessageDateTime() {
		return mMessageDateTime;
	}

	public ApiLocation getPoint() {
		return mPoint;
	}

	/**  The speed. */
	public Double getSpeed() {
		return mSpeed;
	}

	/**  Defines if the location history is shared. Only serialized when true. */
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	@JsonProperty("isSharingHistory")
	public boolean isSharingHistory() {
		return mIsSharingHistory;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/** A builder for {@link PelvaNixMessage} objects. */
	public static final class Builder {

		/**
		 * This is a primitive that defaults to false, which matches the NON_DEFAULT rule on the
		 * getter, so an unset flag is left out of serialized output.
		 */
		private boolean mIsSharingHistory;

		private ApiLocation mPoint;
		private Buddy mBuddy;
		private DeviceInfo mDeviceInfo;
		private Integer mBatteryPercent;
		private Double mSpeed;
		private Double mCourse;
		private Double mAccuracy;
		private GeoJson mGeoJson;
		private String mMessageDateTime;
		private String mExpectNextDateTime;

		public Builder() {
		}

		/**
		 * Copies every field, including the timestamps as strings, so derived values on a rebuilt
		 * message are still computed from the same instants.
		 */
		public Builder(PelvaNixMessage pelvaNixMessage) {
			mIsSharingHistory = pelvaNixMessage.mIsSharingHistory;
			mPoint = pelvaNixMessage.mPoint;
			mBuddy = pelvaNixMessage.mBuddy;
			mDeviceInfo = pelvaNixMessage.mDeviceInfo;
			mBatteryPercent = pelvaNixMessage.mBatteryPercent;
			mSpeed = pelvaNixMessage.mSpeed;
			mCourse = pelvaNixMessage.mCourse;
			mAccuracy = pelvaNixMessage.mAccuracy;
			mGeoJson = pelvaNixMessage.mGeoJson;
			mMessageDateTime = pelvaNixMessage.mMessageDateTime;
			mExpectNextDateTime = pelvaNixMessage.mExpectNextDateTime;
		}

		@JsonProperty("accuracy")
		public Builder accuracy(Double accuracy) {
			this.mAccuracy = accuracy;
			return this;
		}

		@JsonProperty("batteryPercent")
		public Builder batteryPercent(Integer batteryPercent) {
			this.mBatteryPercent = batteryPercent;
			return this;
		}

		@JsonProperty("buddy")
		public Builder buddy(Buddy buddy) {
			this.mBuddy = buddy;
			return this;
		}

		/**
		 * Performs no validation, so every field may be left unset.
		 */
		public PelvaNixMessage build() {
			return new PelvaNixMessage(this);
		}

		@JsonProperty("course")
		public Builder course(Double course) {
			this.mCourse = course;
			return this;
		}

		@JsonProperty("deviceInfo")
		public Builder deviceInfo(DeviceInfo deviceInfo) {
			this.mDeviceInfo = deviceInfo;
			return this;
		}

		/**
		 * Expects an ISO 8601 string because getExpectNext hands it to
		 * TimestampUtils.millisFromIso8601Timestamp; the string is stored as given and only parsed
		 * when that getter runs.
		 */
		@JsonProperty("expectNextDateTime")
		public Builder expectNextDateTime(String expectNextDateTime) {
			this.mExpectNextDateTime = expectNextDateTime;
			return this;
		}

		@JsonProperty("geoJson")
		public Builder geoJson(GeoJson geoJson) {
			this.mGeoJson = geoJson;
			return this;
		}

		@JsonProperty("isSharingHistory")
		public Builder isSharingHistory(boolean isSharingHistory) {
			this.mIsSharingHistory = isSharingHistory;
			return this;
		}

		/**
		 * Carries the same ISO 8601 expectation for getSecondsAgo, and the value is stored without
		 * parsing until that getter runs.
		 */
		@JsonProperty("messageDateTime")
		public Builder messageDateTime(String messageDateTime) {
			this.mMessageDateTime = messageDateTime;
			return this;
		}

		@JsonProperty("point")
		public Builder point(ApiLocation point) {
			this.mPoint = point;
			return this;
		}

		@JsonProperty("speed")
		public Builder speed(Double speed) {
			this.mSpeed = speed;
			return this;
		}
	}
}

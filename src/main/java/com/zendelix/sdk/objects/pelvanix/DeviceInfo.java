/*
 * Carries descriptive details about a device and app as an immutable value: name, model, version,
 * app version and an external id. Jackson builds it through the nested Builder, and the
 * class-level NON_NULL rule drops any unset field when it is serialized. It defines no isValid
 * check, so every field may be null.
 */
package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = DeviceInfo.Builder.class)
public class DeviceInfo {

	private final String mName;
	private final String mModel;
	private final String mVersion;
	private final String mAppVersion;
	private final String mExternalId;

	private DeviceInfo(Builder builder) {
		mName = builder.mName;
		mModel = builder.mModel;
		mVersion = builder.mVersion;
		mAppVersion = builder.mAppVersion;
		mExternalId = builder.mExternalId;
	}

	public static Builder builder() {
		return new Builder();
	}

	/** Used app version. */
	public String getAppVersion() {
		return mAppVersion;
	}

	/** The external id. */
	public String getExternalId() {
		return mExternalId;
	}

	/** Used device model. */
	public String getModel() {
		return mModel;
	}

	/** Used device name. */
	public String getName() {
		return mName;
	}

	/** The device version. */
	public String getVersion() {
		return mVersion;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/** A builder for {@link DeviceInfo} objects. */
	public static final class Builder {

		private String mName;
		private String mModel;
		private String mVersion;
		private String mAppVersion;
		private String mExternalId;

		public Builder() {
		}

		/**
		 * Carries over each field, so a copy can be edited and rebuilt while the original stays
		 * immutable.
		 */
		public Builder(DeviceInfo deviceInfo) {
			this.mName = deviceInfo.mName;
			this.mModel = deviceInfo.mModel;
			this.mVersion = deviceInfo.mVersion;
			this.mAppVersion = deviceInfo.mAppVersion;
			this.mExternalId = deviceInfo.mExternalId;
		}

		@JsonProperty("appVersion")
		public Builder appVersion(String appVersion) {
			this.mAppVersion = appVersion;
			return this;
		}

		/**
		 * Performs no checks, so a builder with nothing set yields an instance whose getters all
		 * return null.
		 */
		public DeviceInfo build() {
			return new DeviceInfo(this);
		}

		@JsonProperty("externalId")
		public Builder externalId(String externalId) {
			this.mExternalId = externalId;
			return this;
		}

		@JsonProperty("model")
		public Builder model(String model) {
			this.mModel = model;
			return this;
		}

		@JsonProperty("name")
		public Builder name(String name) {
			this.mName = name;
			return this;
		}

		@JsonProperty("version")
		public Builder version(String version) {
			this.mVersion = version;
			return this;
		}
	}
}

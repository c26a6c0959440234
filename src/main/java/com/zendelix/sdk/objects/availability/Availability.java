/*
 * Holds one date's availability entry as an immutable value. Jackson deserializes it through the
 * nested Builder, whose @JsonProperty setters map the date, numTotal, textTotal and url keys.
 * Callers can also build instances by hand, copy one into a new builder with newBuilder, and check
 * completeness with isValid.
 */
package com.zendelix.sdk.objects.availability;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Availability data for a date.
 */
@JsonDeserialize(builder = Availability.Builder.class)
public class Availability implements Validatable {

	private final String mDate;
	private final Integer mNumTotal;
	private final String mTextTotal;
	private final String mUrl;

	private Availability(Builder builder) {
		mDate = builder.mDate;
		mNumTotal = builder.mNumTotal;
		mTextTotal = builder.mTextTotal;
		mUrl = builder.mUrl;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getDate() {
		return mDate;
	}

	/**
	 * A missing count reads as 0 here, so this getter cannot tell an absent numTotal from a real
	 * zero; use isValid for that.
	 */
	public int getNumTotal() {
		return mNumTotal == null ? 0 : mNumTotal;
	}

	public String getTextTotal() {
		return mTextTotal;
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	public boolean isValid() {
		// Every field must be present, and because getNumTotal hides a null count, this check is
		// the only way to detect one.
		return mDate != null && mNumTotal != null && mTextTotal != null && mUrl != null;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/** A builder for {@link Availability} objects. */
	public static class Builder {

		private String mDate;
		private Integer mNumTotal;
		private String mTextTotal;
		private String mUrl;

		public Builder() {
		}

		/**
		 * Copies each field reference, so editing this builder and building again leaves the
		 * source instance unchanged.
		 */
		public Builder(Availability availability) {
			this.mDate = availability.mDate;
			this.mNumTotal = availability.mNumTotal;
			this.mTextTotal = availability.mTextTotal;
			this.mUrl = availability.mUrl;
		}

		public Availability build() {
			return new Availability(this);
		}

		@JsonProperty("date")
		public Builder date(String date) {
			this.mDate = date;
			return this;
		}

		@JsonProperty("numTotal")
		public Builder numTotal(Integer numTotal) {
			this.mNumTotal = numTotal;
			return this;
		}

		@JsonProperty("textTotal")
		public Builder textTotal(String textTotal) {
			this.mTextTotal = textTotal;
			return this;
		}

		@JsonProperty("url")
		public Builder url(String url) {
			this.mUrl = url;
			return this;
		}
	}
}

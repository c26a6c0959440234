/*
 * Holds one result of a user suggest query: an id inherited from IdObject, a first and last name,
 * and a primary image reference. Jackson reads it through the Builder's @JsonProperty setters, and
 * build() copies the builder's three fields into the final ones unchanged.
 */
package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A user found by a user suggest query, to be picked as a buddy.
 */
@JsonDeserialize(builder = UserSuggestion.Builder.class)
public class UserSuggestion extends IdObject {

	private final String mFirstName;
	private final String mLastName;
	/**
	 * Typed as the generic IdObject rather than an image class, so only what IdObject itself
	 * carries is read for the picture.
	 */
	private final IdObject mPrimaryImage;

	private UserSuggestion(Builder builder) {
		super(builder);
		mFirstName = builder.mFirstName;
		mLastName = builder.mLastName;
		mPrimaryImage = builder.mPrimaryImage;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public IdObject getPrimaryImage() {
		return mPrimaryImage;
	}

	public final static class Builder extends IdObject.BaseBuilder<Builder, UserSuggestion> {

		private String mFirstName;
		private String mLastName;
		private IdObject mPrimaryImage;

		@Override
		public UserSuggestion build() {
			return new UserSuggestion(this);
		}

		@JsonProperty("firstName")
		public Builder firstName(String firstName) {
			mFirstName = firstName;
			return this;
		}

		@JsonProperty("lastName")
		public Builder lastName(String lastName) {
			mLastName = lastName;
			return this;
		}

		@JsonProperty("primaryImage")
		public Builder primaryImage(IdObject primaryImage) {
			mPrimaryImage = primaryImage;
			return this;
		}

		@Override
		public Builder self() {
			return this;
		}
	}
}

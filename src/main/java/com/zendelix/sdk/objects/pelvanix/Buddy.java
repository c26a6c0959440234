/*
 * Models a buddy as an immutable IdObject subclass, built either by Jackson through the nested
 * Builder or by hand via builder(). The Builder extends IdObject.BaseBuilder, so the inherited id
 * data passes through super(builder) and super(buddy) alongside the fields declared here. The
 * labels set goes through CollectionUtils.safeCopy both when building and when copying back into a
 * builder. isValid adds a title and type check on top of the parent's rules.
 */
package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Represents a buddy.
 */
@JsonDeserialize(builder = Buddy.Builder.class)
public class Buddy extends IdObject {

	/** A type of the {@link #getDeviceGroup()} field. */
	public enum DeviceGroup {
		@JsonProperty("dog")
		DOG("dog"),
		@JsonProperty("drone")
		DRONE("drone"),
		@JsonProperty("radio")
		RADIO("radio");

		public final String mRawValue;

		DeviceGroup(String rawValue) {
			mRawValue = rawValue;
		}
	}

	private final String mTitle;
	private final String mType;
	private final String mFirstName;
	private final String mLastName;
	private final IdObject mPrimaryImage;
	private final DeviceGroup mDeviceGroup;
	private final boolean mCanUnfollowBuddyUser;
	private final Set<Label> mLabels;
	private final Meta mMeta;

	private Buddy(Builder builder) {
		super(builder);

		mTitle = builder.mTitle;
		mType = builder.mType;
		mFirstName = builder.mFirstName;
		mLastName = builder.mLastName;
		mPrimaryImage = builder.mPrimaryImage;
		mDeviceGroup = builder.mDeviceGroup;
		mCanUnfollowBuddyUser = builder.mCanUnfollowBuddyUser;
		mLabels = CollectionUtils.safeCopy(builder.mLabels);
		mMeta = builder.mMeta;
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	/**  Creates a new builder. */
	public static Builder builder() {
		return new Builder();
	}

	/** Defines whether the user can unfollow the buddy. */
	@JsonProperty("canUnfollowBuddyUser")
	public boolean canUnfollowBuddyUser() {
		return mCanUnfollowBuddyUser;
	}

	/** The device group, or null if not set. */
	public DeviceGroup getDeviceGroup() {
		return mDeviceGroup;
	}

	/** The first name. */
	public String getFirstName() {
		return mFirstName;
	}

	/** The labels. */
	public Set<Label> getLabels() {
		return mLabels;
	}

	/** The last name. */
	public String getLastName() {
		return mLastName;
	}

	/** The meta data. */
	public Meta getMeta() {
		return mMeta;
	}

	/** The primary image. */
	public IdObject getPrimaryImage() {
		return mPrimaryImage;
	}

	/** The title of the buddy. */
	public String getTitle() {
		return mTitle;
	}

	/** The type of the buddy. */
	public String getType() {
		return mType;
	}

	/** Convenience method to check for existence of a label. */
	public boolean hasLabel(Label label) {
		// Returns false instead of throwing when no labels were set, and membership follows how
		// the stored set compares Label values.
		return mLabels != null && mLabels.contains(label);
	}

	@Override
	public boolean isValid() {
		// Adds title and type to whatever the parent IdObject requires; names, image, device
		// group, labels and meta may all be null on a valid buddy.
		return super.isValid() && mTitle != null && mType != null;
	}

	/**
	 * The two type arguments bind BaseBuilder to this builder and to Buddy, which match the
	 * overridden self() and build() below.
	 */
	public final static class Builder extends IdObject.BaseBuilder<Builder, Buddy> {

		private String mTitle;
		private String mType;
		private String mFirstName;
		private String mLastName;
		private IdObject mPrimaryImage;
		private DeviceGroup mDeviceGroup;
		/**
		 * This is a primitive, so it stays false when the JSON has no canUnfollowBuddyUser key or
		 * the builder never sets it.
		 */
		private boolean mCanUnfollowBuddyUser;
		private Set<Label> mLabels;
		private Meta mMeta;

		public Builder() {
		}

		public Builder(Buddy buddy) {
			super(buddy);

			mTitle = buddy.mTitle;
			mType = buddy.mType;
			mFirstName = buddy.mFirstName;
			mLastName = buddy.mLastName;
			mPrimaryImage = buddy.mPrimaryImage;
			mDeviceGroup = buddy.mDeviceGroup;
			mCanUnfollowBuddyUser = buddy.mCanUnfollowBuddyUser;
			mLabels = CollectionUtils.safeCopy(buddy.mLabels);
			mMeta = buddy.mMeta;
		}

		@Override
		public Buddy build() {
			return new Buddy(this);
		}

		@JsonProperty("canUnfollowBuddyUser")
		public Builder canUnfollowBuddyUser(boolean canUnfollowBuddyUser) {
			mCanUnfollowBuddyUser = canUnfollowBuddyUser;
			return this;
		}

		@JsonProperty("deviceGroup")
		public Builder deviceGroup(DeviceGroup deviceGroup) {
			mDeviceGroup = deviceGroup;
			return this;
		}

		@JsonProperty("firstName")
		public Builder firstName(String firstName) {
			mFirstName = firstName;
			return this;
		}

		@JsonProperty("labels")
		public Builder labels(Set<Label> labels) {
			// Stores the caller's set reference, which reaches the built object only through
			// safeCopy in the Buddy constructor.
			mLabels = labels;
			return this;
		}

		@JsonProperty("lastName")
		public Builder lastName(String lastName) {
			mLastName = lastName;
			return this;
		}

		@JsonProperty("meta")
		public Builder meta(Meta meta) {
			mMeta = meta;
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

		@JsonProperty("title")
		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		@JsonProperty("type")
		public Builder type(String type) {
			mType = type;
			return this;
		}
	}
}

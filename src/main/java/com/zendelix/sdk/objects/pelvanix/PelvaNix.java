/*
 * Wraps one PelvaNixMessage in an IdObject so the message travels with the parent's id data.
 * Jackson reads it through the nested Builder's message key.
 */
package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * Buddy beacon object.
 */
@JsonDeserialize(builder = PelvaNix.Builder.class)
public class PelvaNix extends IdObject {

	private final PelvaNixMessage mMessage;

	private PelvaNix(Builder builder) {
		super(builder);

		mMessage = builder.mMessage;
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	/**  Creates a new builder. */
	public static Builder builder() {
		return new Builder();
	}

	public PelvaNixMessage getMessage() {
		return mMessage;
	}

	@Override
	public boolean isValid() {
		// Only requires the message to be present and does not inspect its fields, since
		// PelvaNixMessage has no isValid of its own.
		return super.isValid() && mMessage != null;
	}

	public final static class Builder extends IdObject.BaseBuilder<Builder, PelvaNix> {

		private PelvaNixMessage mMessage;

		public Builder() {
		}

		public Builder(PelvaNix pelvaNix) {
			super(pelvaNix);

			mMessage = pelvaNix.mMessage;
		}

		@Override
		public PelvaNix build() {
			return new PelvaNix(this);
		}

		@JsonProperty("message")
		public Builder message(PelvaNixMessage message) {
			mMessage = message;
			return this;
		}

		@Override
		public Builder self() {
			return this;
		}
	}
}

/*
 * Describes one user's place in a social group as an IdObject with a title, an image reference and
 * four role flags, built through its Builder by hand or by Jackson. The flag getters carry the
 * same @JsonProperty names as the builder setters, so writing an instance to JSON and reading it
 * back keeps each flag under one name.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A member of a social group, or a user invited to it or asking to join.
 */
@JsonDeserialize(builder = SocialGroupParticipant.Builder.class)
public class SocialGroupParticipant extends IdObject {

    private final String mTitle;
    /**
     * The image is held as a plain IdObject, so only the members IdObject carries are kept for it;
     * it is null when absent.
     */
    private final IdObject mPrimaryImage;
    /**
     * The four flags are independent: nothing rules out combinations such as admin but not
     * accepted, and each absent flag stays false.
     */
    private final boolean mIsAccepted;
    private final boolean mIsInvited;
    private final boolean mIsRequestor;
    private final boolean mIsAdmin;

    private SocialGroupParticipant(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mPrimaryImage = builder.mPrimaryImage;
        mIsAccepted = builder.mIsAccepted;
        mIsInvited = builder.mIsInvited;
        mIsRequestor = builder.mIsRequestor;
        mIsAdmin = builder.mIsAdmin;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getTitle() {
        return mTitle;
    }

    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    /**
     * Without this name Jackson would derive the property "accepted" from an is-getter, and the
     * builder's isAccepted setter, bound to "isAccepted", would not read that back.
     */
    @JsonProperty("isAccepted")
    public boolean isAccepted() {
        return mIsAccepted;
    }

    @JsonProperty("isInvited")
    public boolean isInvited() {
        return mIsInvited;
    }

    @JsonProperty("isRequestor")
    public boolean isRequestor() {
        return mIsRequestor;
    }

    @JsonProperty("isAdmin")
    public boolean isAdmin() {
        return mIsAdmin;
    }

    public static final class Builder extends BaseBuilder<Builder, SocialGroupParticipant> {

        private String mTitle;
        private IdObject mPrimaryImage;
        private boolean mIsAccepted;
        private boolean mIsInvited;
        private boolean mIsRequestor;
        private boolean mIsAdmin;

        public Builder() {
        }

        /**
         * super(src) copies the IdObject part; the image reference is shared with src, not
         * duplicated.
         */
        public Builder(SocialGroupParticipant src) {
            super(src);
            mTitle = src.mTitle;
            mPrimaryImage = src.mPrimaryImage;
            mIsAccepted = src.mIsAccepted;
            mIsInvited = src.mIsInvited;
            mIsRequestor = src.mIsRequestor;
            mIsAdmin = src.mIsAdmin;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage) {
            mPrimaryImage = primaryImage;
            return this;
        }

        @JsonProperty("isAccepted")
        public Builder isAccepted(boolean isAccepted) {
            mIsAccepted = isAccepted;
            return this;
        }

        @JsonProperty("isInvited")
        public Builder isInvited(boolean isInvited) {
            mIsInvited = isInvited;
            return this;
        }

        @JsonProperty("isRequestor")
        public Builder isRequestor(boolean isRequestor) {
            mIsRequestor = isRequestor;
            return this;
        }

        @JsonProperty("isAdmin")
        public Builder isAdmin(boolean isAdmin) {
            mIsAdmin = isAdmin;
            return this;
        }

        /**
         * Returns this builder as the Builder type named as BaseBuilder's first type argument.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SocialGroupParticipant build() {
            return new SocialGroupParticipant(this);
        }
    }
}

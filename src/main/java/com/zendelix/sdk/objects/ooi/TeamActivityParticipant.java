/*
 * Describes one person linked to a team activity as an immutable IdObject. It holds a title, a
 * primary image reference and three flags: accepted, invited and requestor. Jackson builds it
 * through the nested Builder's annotated setters. The flag getters carry the same JSON names, so
 * serialized output uses the keys the builder reads. newBuilder() copies everything back for
 * edited copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A participant of a team activity, or a user invited to it or asking to join.
 */
@JsonDeserialize(builder = TeamActivityParticipant.Builder.class)
public class TeamActivityParticipant extends IdObject {

    private final String mTitle;
    private final IdObject mPrimaryImage;
    /**
     * The three flags are stored independently, and nothing stops a participant from being, for
     * example, both invited and a requestor.
     */
    private final boolean mIsAccepted;
    private final boolean mIsInvited;
    private final boolean mIsRequestor;

    private TeamActivityParticipant(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mPrimaryImage = builder.mPrimaryImage;
        mIsAccepted = builder.mIsAccepted;
        mIsInvited = builder.mIsInvited;
        mIsRequestor = builder.mIsRequestor;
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
     * Without this annotation, Jackson would derive the property name accepted from the is-getter,
     * and the builder's isAccepted key would not match it on a round trip.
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

    public static final class Builder extends BaseBuilder<Builder, TeamActivityParticipant> {

        private String mTitle;
        private IdObject mPrimaryImage;
        private boolean mIsAccepted;
        private boolean mIsInvited;
        /**
         * Booleans default to false, so a flag missing from the JSON reads as false rather than
         * unknown.
         */
        private boolean mIsRequestor;

        public Builder() {
        }

        public Builder(TeamActivityParticipant src) {
            super(src);
            mTitle = src.mTitle;
            mPrimaryImage = src.mPrimaryImage;
            mIsAccepted = src.mIsAccepted;
            mIsInvited = src.mIsInvited;
            mIsRequestor = src.mIsRequestor;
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

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public TeamActivityParticipant build() {
            return new TeamActivityParticipant(this);
        }
    }
}

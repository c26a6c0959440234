/*
 * Immutable record of a badge the account has earned, holding the ProfileBadge, the time it was
 * achieved as a string, and an optional title. Jackson fills the Builder through its @JsonProperty
 * setters, and build() passes it to the private constructor. isValid() needs both the badge and
 * the time, but the title may be missing.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Represents an achievement (badge) that the account has achieved.
 */
@JsonDeserialize(builder = Achievement.Builder.class)
public class Achievement implements Validatable {

    private final ProfileBadge mAchievement;
    /**
     * Kept as the raw string received; this class neither parses it as a date nor checks its
     * format.
     */
    private final String mAchievedAt;
    private final String mTitle;

    private Achievement(final Builder builder) {
        mAchievement = builder.mAchievement;
        mAchievedAt = builder.mAchievedAt;

        mTitle = builder.mTitle;
    }

    /**
     * A new builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The date and time on which the achievement was achieved.
     */
    public String getAchievedAt() {
        return mAchievedAt;
    }

    /**
     * The badge of the achievement.
     */
    public ProfileBadge getAchievement() {
        return mAchievement;
    }

    /**
     * The title of the achievement.
     */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // For example, an Achievement with a badge and a title but no achievedAt is invalid; the
        // title never affects the result.
        return mAchievedAt != null && mAchievement != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private ProfileBadge mAchievement;
        private String mAchievedAt;
        private String mTitle;

        public Builder(final Achievement value) {
            mAchievement = value.mAchievement;
            mAchievedAt = value.mAchievedAt;
            mTitle = value.mTitle;
        }

        public Builder() {}

        @JsonProperty("achievedAt")
        public Builder achievedAt(final String value) {
            mAchievedAt = value;
            return this;
        }

        @JsonProperty("achievement")
        public Builder achievement(final ProfileBadge value) {
            mAchievement = value;
            return this;
        }

        /**
         * No validation happens here, so call isValid() on the result.
         */
        public Achievement build() {
            return new Achievement(this);
        }

        @JsonProperty("title")
        public Builder title(final String value) {
            mTitle = value;
            return this;
        }
    }
}

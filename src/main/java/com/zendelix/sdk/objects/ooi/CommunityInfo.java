/*
 * Holds community statistics for an item: a rating value, counts of ratings, stars, comments and
 * conditions, a RatingDetails object and a lead-generation flag. Every field except RatingDetails
 * is primitive, so unset numbers read as 0 or 0.0 and the flag as false. Jackson deserializes
 * through Builder and build(). newBuilder() copies an instance's values back into a Builder for
 * edited copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CommunityInfo.Builder.class)
public class CommunityInfo {

    /**
     * Builder
     */
    public static final class Builder {
        /**
         * Primitive defaults mean a missing rating and a real rating of 0.0 look the same to
         * readers of this object. The same holds for each count at 0.
         */
        private double mRating;
        private int mRatingCount;
        private RatingDetails mRatingDetails;
        private int mStarredCount;
        private int mCommentCount;
        private int mConditionCount;
        private boolean mIsLeadGenerationEnabled;

        public Builder(CommunityInfo communityInfo) {
            this.mRating = communityInfo.mRating;
            this.mRatingCount = communityInfo.mRatingCount;
            // The RatingDetails reference is carried over, not rebuilt, so the builder and its
            // source instance point at the same object.
            this.mRatingDetails = communityInfo.mRatingDetails;
            this.mStarredCount = communityInfo.mStarredCount;
            this.mCommentCount = communityInfo.mCommentCount;
            this.mConditionCount = communityInfo.mConditionCount;
            this.mIsLeadGenerationEnabled = communityInfo.mIsLeadGenerationEnabled;
        }

        public Builder() {
        }

        public CommunityInfo build() {
            return new CommunityInfo(this);
        }

        @JsonProperty("commentCount")
        public Builder commentCount(int commentCount) {
            this.mCommentCount = commentCount;
            return this;
        }

        @JsonProperty("conditionCount")
        public Builder conditionCount(int conditionCount) {
            this.mConditionCount = conditionCount;
            return this;
        }

        /**
         * The key keeps its "is" prefix here and on the getter below, so output and input use the
         * same name.
         */
        @JsonProperty("isLeadGenerationEnabled")
        public Builder isLeadGenerationEnabled(boolean isLeadGenerationEnabled) {
            this.mIsLeadGenerationEnabled = isLeadGenerationEnabled;
            return this;
        }

        @JsonProperty("rating")
        public Builder rating(double rating) {
            this.mRating = rating;
            return this;
        }

        @JsonProperty("ratingCount")
        public Builder ratingCount(int ratingCount) {
            this.mRatingCount = ratingCount;
            return this;
        }

        @JsonProperty("ratingDetails")
        public Builder ratingDetails(RatingDetails ratingDetails) {
            this.mRatingDetails = ratingDetails;
            return this;
        }

        @JsonProperty("starredCount")
        public Builder starredCount(int starredCount) {
            this.mStarredCount = starredCount;
            return this;
        }
    }

    private final double mRating;
    private final int mRatingCount;
    private final RatingDetails mRatingDetails;
    private final int mStarredCount;
    private final int mCommentCount;
    private final int mConditionCount;
    private final boolean mIsLeadGenerationEnabled;

    private CommunityInfo(Builder builder) {
        this.mRating = builder.mRating;
        this.mRatingCount = builder.mRatingCount;
        this.mRatingDetails = builder.mRatingDetails;
        this.mStarredCount = builder.mStarredCount;
        this.mCommentCount = builder.mCommentCount;
        this.mConditionCount = builder.mConditionCount;
        this.mIsLeadGenerationEnabled = builder.mIsLeadGenerationEnabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Count getters carry no annotation. Jackson drops the "get" prefix, so this one is written as
     * "commentCount", matching the Builder key, and the others pair up the same way.
     */
    public int getCommentCount() {
        return mCommentCount;
    }

    public int getConditionCount() {
        return mConditionCount;
    }

    public double getRating() {
        return mRating;
    }

    public int getRatingCount() {
        return mRatingCount;
    }

    public RatingDetails getRatingDetails() {
        return mRatingDetails;
    }

    public int getStarredCount() {
        return mStarredCount;
    }

    /**
     * Without this annotation the "is" prefix would be stripped and the property written as
     * "leadGenerationEnabled", which the Builder would not read.
     */
    @JsonProperty("isLeadGenerationEnabled")
    public boolean isLeadGenerationEnabled() {
        return mIsLeadGenerationEnabled;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

}

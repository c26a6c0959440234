/*
 * Holds a snapshot of progress toward a challenge: completed and remaining distance, time,
 * elevation gain and track counts, a percentage, a leaderboard message, pois counts, completed poi
 * ids and newly achieved entries. Instances are made only through the nested Builder. Jackson
 * fills the Builder from JSON and then calls build(). newBuilder() works the other way, seeding a
 * Builder from an existing instance so callers can derive a changed copy. Both list fields pass
 * through CollectionUtils.safeCopy whenever values move between a builder and an instance, and
 * isValid() decides validity from the percentage alone.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ChallengeProgress.Builder.class)
public class ChallengeProgress implements Validatable {

    /**
     * Builder
     */
    public static final class Builder {
        /**
         * Every scalar here is a wrapper type, so a property missing from the JSON stays null
         * instead of turning into 0. The NON_NULL getters then leave it out again on output.
         */
        private Double mDistanceCompleted;
        private Double mTimeCompleted;
        private Integer mTrackCountCompleted;
        private Double mElevationGainCompleted;
        private Double mPercentageCompleted;
        private Double mDistanceRemaining;
        private Double mElevationGainRemaining;
        private Integer mTrackCountRemaining;
        private Double mTimeRemaining;
        private String mLeaderboardMessage;
        private Integer mPoisCompleted;
        private Integer mPoisRemaining;
        /**
         * Stores whatever list reference completedPoiIds() receives. It is passed through safeCopy
         * only when build() hands it to the instance.
         */
        private List<String> mCompletedPoiIds;
        /**
         * Either replaced whole by newlyAchieved() or grown by addToNewlyAchieved(); the order of
         * those calls decides the final contents.
         */
        private List<ChallengeNewlyAchieved> mNewlyAchieved;

        /**
         * Copy constructor behind newBuilder(). Scalars are assigned as they are, and the two
         * lists go through safeCopy, matching the private constructor.
         */
        public Builder(ChallengeProgress challengeProgress) {
            this.mDistanceCompleted = challengeProgress.mDistanceCompleted;
            this.mTimeCompleted = challengeProgress.mTimeCompleted;
            this.mTrackCountCompleted = challengeProgress.mTrackCountCompleted;
            this.mElevationGainCompleted = challengeProgress.mElevationGainCompleted;
            this.mPercentageCompleted = challengeProgress.mPercentageCompleted;
            this.mDistanceRemaining = challengeProgress.mDistanceRemaining;
            this.mElevationGainRemaining = challengeProgress.mElevationGainRemaining;
            this.mTrackCountRemaining = challengeProgress.mTrackCountRemaining;
            this.mTimeRemaining = challengeProgress.mTimeRemaining;
            this.mLeaderboardMessage = challengeProgress.mLeaderboardMessage;
            this.mPoisCompleted = challengeProgress.mPoisCompleted;
            this.mPoisRemaining = challengeProgress.mPoisRemaining;
            this.mCompletedPoiIds = CollectionUtils.safeCopy(challengeProgress.mCompletedPoiIds);
            this.mNewlyAchieved = CollectionUtils.safeCopy(challengeProgress.mNewlyAchieved);
        }

        /**
         * Appends to the builder's list instead of replacing it, so calls accumulate. For example,
         * a builder holding 2 entries called with a 3-entry list ends with 5, in order, with
         * duplicates kept. A null argument returns the builder unchanged. A later
         * newlyAchieved(...) call discards everything appended here.
         */
        public Builder addToNewlyAchieved(List<ChallengeNewlyAchieved> newlyAchieved) {
            if (newlyAchieved == null) {
                return this;
            }

            // The field starts null on a builder from the no-arg constructor, so the list is
            // created on first use to give addAll a target.
            if (this.mNewlyAchieved == null) {
                this.mNewlyAchieved = new ArrayList<>();
            }

            this.mNewlyAchieved.addAll(newlyAchieved);

            return this;
        }

        public Builder() {
        }

        /**
         * Reads the builder's current values on every call, so one builder can produce several
         * instances, and later setter calls affect only later builds.
         */
        public ChallengeProgress build() {
            return new ChallengeProgress(this);
        }

        @JsonProperty("completedPoiIds")
        public Builder completedPoiIds(List<String> completedPoiIds) {
            this.mCompletedPoiIds = completedPoiIds;
            return this;
        }

        @JsonProperty("distanceCompleted")
        public Builder distanceCompleted(Double distanceCompleted) {
            this.mDistanceCompleted = distanceCompleted;
            return this;
        }

        @JsonProperty("distanceRemaining")
        public Builder distanceRemaining(Double distanceRemaining) {
            this.mDistanceRemaining = distanceRemaining;
            return this;
        }

        @JsonProperty("elevationGainCompleted")
        public Builder elevationGainCompleted(Double elevationGainCompleted) {
            this.mElevationGainCompleted = elevationGainCompleted;
            return this;
        }

        @JsonProperty("elevationGainRemaining")
        public Builder elevationGainRemaining(Double elevationGainRemaining) {
            this.mElevationGainRemaining = elevationGainRemaining;
            return this;
        }

        @JsonProperty("leaderboardMessage")
        public Builder leaderboardMessage(String leaderboardMessage) {
            this.mLeaderboardMessage = leaderboardMessage;
            return this;
        }

        /**
         * Replaces the whole list, including anything added through addToNewlyAchieved. A null
         * argument clears it.
         */
        @JsonProperty("newlyAchieved")
        public Builder newlyAchieved(List<ChallengeNewlyAchieved> newlyAchieved) {
            this.mNewlyAchieved = newlyAchieved;
            return this;
        }

        @JsonProperty("percentageCompleted")
        public Builder percentageCompleted(Double percentageCompleted) {
            this.mPercentageCompleted = percentageCompleted;
            return this;
        }

        @JsonProperty("poisCompleted")
        public Builder poisCompleted(Integer poisCompleted) {
            this.mPoisCompleted = poisCompleted;
            return this;
        }

        @JsonProperty("poisRemaining")
        public Builder poisRemaining(Integer poisRemaining) {
            this.mPoisRemaining = poisRemaining;
            return this;
        }

        @JsonProperty("timeCompleted")
        public Builder timeCompleted(Double timeCompleted) {
            this.mTimeCompleted = timeCompleted;
            return this;
        }

        @JsonProperty("timeRemaining")
        public Builder timeRemaining(Double timeRemaining) {
            this.mTimeRemaining = timeRemaining;
            return this;
        }

        @JsonProperty("trackCountCompleted")
        public Builder trackCountCompleted(Integer trackCountCompleted) {
            this.mTrackCountCompleted = trackCountCompleted;
            return this;
        }

        @JsonProperty("trackCountRemaining")
        public Builder trackCountRemaining(Integer trackCountRemaining) {
            this.mTrackCountRemaining = trackCountRemaining;
            return this;
        }
    }

    /**
     * Final fields, assigned once in the private constructor from a Builder and never reassigned.
     */
    private final Double mDistanceCompleted;
    private final Double mTimeCompleted;
    private final Integer mTrackCountCompleted;
    private final Double mElevationGainCompleted;
    private final Double mPercentageCompleted;
    private final Double mDistanceRemaining;
    private final Double mElevationGainRemaining;
    private final Integer mTrackCountRemaining;
    private final Double mTimeRemaining;
    private final String mLeaderboardMessage;
    private final Integer mPoisCompleted;
    private final Integer mPoisRemaining;
    private final List<String> mCompletedPoiIds;
    private final List<ChallengeNewlyAchieved> mNewlyAchieved;

    /**
     * Reachable only from Builder.build(). The two lists pass through safeCopy here as well as in
     * the Builder copy constructor.
     */
    private ChallengeProgress(Builder builder) {
        this.mDistanceCompleted = builder.mDistanceCompleted;
        this.mTimeCompleted = builder.mTimeCompleted;
        this.mTrackCountCompleted = builder.mTrackCountCompleted;
        this.mElevationGainCompleted = builder.mElevationGainCompleted;
        this.mPercentageCompleted = builder.mPercentageCompleted;
        this.mDistanceRemaining = builder.mDistanceRemaining;
        this.mElevationGainRemaining = builder.mElevationGainRemaining;
        this.mTrackCountRemaining = builder.mTrackCountRemaining;
        this.mTimeRemaining = builder.mTimeRemaining;
        this.mLeaderboardMessage = builder.mLeaderboardMessage;
        this.mPoisCompleted = builder.mPoisCompleted;
        this.mPoisRemaining = builder.mPoisRemaining;
        this.mCompletedPoiIds = CollectionUtils.safeCopy(builder.mCompletedPoiIds);
        this.mNewlyAchieved = CollectionUtils.safeCopy(builder.mNewlyAchieved);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getCompletedPoiIds() {
        return mCompletedPoiIds;
    }

    /**
     * NON_NULL omits this property from serialized JSON when it is null, so an unset value is
     * written as absent, not as an explicit null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDistanceCompleted() {
        return mDistanceCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDistanceRemaining() {
        return mDistanceRemaining;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getElevationGainCompleted() {
        return mElevationGainCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getElevationGainRemaining() {
        return mElevationGainRemaining;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getLeaderboardMessage() {
        return mLeaderboardMessage;
    }

    public List<ChallengeNewlyAchieved> getNewlyAchieved() {
        return mNewlyAchieved;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getPercentageCompleted() {
        return mPercentageCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getPoisCompleted() {
        return mPoisCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getPoisRemaining() {
        return mPoisRemaining;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getTimeCompleted() {
        return mTimeCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getTimeRemaining() {
        return mTimeRemaining;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTrackCountCompleted() {
        return mTrackCountCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTrackCountRemaining() {
        return mTrackCountRemaining;
    }

    /**
     * Only the percentage is checked. An instance whose every other field is null but whose
     * percentage is 0.0 is valid, while one with distances and times set but no percentage is not.
     */
    @Override
    public boolean isValid() {
        return mPercentageCompleted != null;
    }

    /**
     * Starting point for an edited copy: instance.newBuilder().addToNewlyAchieved(list).build()
     * yields a new instance with the extra entries. The source instance's final fields are not
     * reassigned.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

}

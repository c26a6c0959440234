/*
 * Models a team activity as a snippet whose fields are all final and filled once from a builder.
 * Jackson deserializes it through Builder, as the @JsonDeserialize annotation directs, calling the
 * @JsonProperty setters of TeamActivityBaseBuilder and then build(), which hands the builder to
 * the snippet constructor. newBuilder runs the reverse path and loads a builder from an existing
 * snippet so it can be changed and rebuilt. The generic base builder lets subclasses of the
 * snippet reuse every setter while chained calls keep their own builder type.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommonApproach;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.TeamActivityDuration;
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

//@formatter:off
/**
 * {
 *   "activity": {...},
 *   "commonApproach": {...},
 *   "difficulty": 1,
 *   "duration": {...},
 *   "isCancel": true,
 *   "maxParticipants": 123,
 *   "participants": [...],
 *   "targetContent": {...},
 *   "timeOfStartActivity": "123",
 *   "isShareContactDetails": true
 * }
 */
//@formatter:on
@JsonDeserialize(builder = TeamActivitySnippet.Builder.class)
public class TeamActivitySnippet extends Ooi {

    private final Category mActivity;
    private final CommonApproach mCommonApproach;
    /**
     * Primitive, so a snippet built without a difficulty holds 0 rather than null.
     */
    private final int mDifficulty;
    private final TeamActivityDuration mDuration;
    private final boolean mIsCancel;
    /**
     * Boxed so that an unset value stays null, and the getter then leaves maxParticipants out of
     * serialized JSON.
     */
    private final Integer mMaxParticipants;
    private final List<TeamActivityParticipant> mParticipants;
    private final RelatedOoi mTargetContent;
    private final String mTimeOfStartActivity;
    private final boolean mIsShareContactDetails;

    /**
     * Accepts any builder in the hierarchy so subclasses can pass their own builder;
     * super(builder) runs first, as Java requires, and then each team-activity field is read once
     * from the builder.
     */
    public TeamActivitySnippet(TeamActivityBaseBuilder<?, ? extends TeamActivitySnippet> builder) {
        super(builder);

        this.mTargetContent = builder.mTargetContent;
        this.mCommonApproach = builder.mCommonApproach;
        // Only the participant list goes through CollectionUtils.safeCopy; every other field takes
        // the builder's value or reference as is.
        this.mParticipants = CollectionUtils.safeCopy(builder.mParticipants);
        this.mDuration = builder.mDuration;
        this.mTimeOfStartActivity = builder.mTimeOfStartActivity;
        this.mMaxParticipants = builder.mMaxParticipants;
        this.mDifficulty = builder.mDifficulty;
        this.mIsCancel = builder.mIsCancel;
        this.mActivity = builder.mActivity;
        this.mIsShareContactDetails = builder.mIsShareContactDetails;
    }

    /**
     * Returns a plain Builder loaded from this snippet, so it builds a TeamActivitySnippet even
     * when called on a subclass that does not override it.
     */
    @Override
    public TeamActivityBaseBuilder<?, ? extends TeamActivitySnippet> newBuilder() {
        return new Builder(this);
    }

    public static TeamActivityBaseBuilder<?, ? extends TeamActivitySnippet> builder() {
        return new Builder();
    }

    /**
     * Double dispatch: the call resolves at compile time to the handle overload that accepts a
     * TeamActivitySnippet, so the action can react to this snippet type.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * The activity category for this team activity.
     */
    public Category getActivity() {
        return mActivity;
    }

    /**
     * The details for a common approach.
     */
    public CommonApproach getCommonApproach() {
        return mCommonApproach;
    }

    /**
     * The level of difficulty for this activity.
     */
    public int getDifficulty() {
        return mDifficulty;
    }

    /**
     * The duration details for this activity.
     */
    public TeamActivityDuration getDuration() {
        return mDuration;
    }

    /**
     * The maximum number of allowed participants.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getMaxParticipants() {
        return mMaxParticipants;
    }

    /**
     * A list of participants.
     */
    public List<TeamActivityParticipant> getParticipants() {
        return mParticipants;
    }

    /**
     * The related target content for this team activity.
     */
    public RelatedOoi getTargetContent() {
        return mTargetContent;
    }

    /**
     * The timestamp of the activity.
     */
    public String getTimeOfStartActivity() {
        return mTimeOfStartActivity;
    }

    /**
     * If transmitting truthfully then true means that the marked TeamActivity has been canceled.
     */
    @JsonProperty("isCancel")
    public boolean isCancel() {
        return mIsCancel;
    }

    /**
     * If transmitting truthfully then true means that this user agreed to share their contact details with other
     * participants.
     */
    @JsonProperty("isShareContactDetails")
    public boolean isShareContactDetails() {
        return mIsShareContactDetails;
    }

    /**
     * @return true if ID and title are set
     */
    @Override
    public boolean isValid() {
        // Checks only id and title; difficulty, participants and the other team-activity fields
        // play no part, so a snippet with just those two set counts as valid.
        return getId() != null && getTitle() != null;
    }

    /**
     * The builder for team activity objects. Don't use this builder directly, use {@link TeamActivitySnippet#builder()} instead!
     */
    public static final class Builder extends TeamActivityBaseBuilder<Builder, TeamActivitySnippet> {

        /**
         * Jackson needs this no-argument constructor before it applies JSON properties; the base
         * constructor already sets the type.
         */
        public Builder() {
        }

        public Builder(TeamActivitySnippet teamActivity) {
            super(teamActivity);
        }

        /**
         * Each call creates a new snippet from the builder's current values, so one builder can
         * produce several snippets.
         */
        @Override
        public TeamActivitySnippet build() {
            return new TeamActivitySnippet(this);
        }

        /**
         * Returning this as Builder closes the self-type loop, so setters inherited from the base
         * builders return Builder.
         */
        @Override
        public Builder self() {
            return this;
        }

    }

    /**
     * The base builder for team activity objects.
     */
    public static abstract class TeamActivityBaseBuilder<T extends TeamActivityBaseBuilder<T, V>, V extends TeamActivitySnippet> extends OoiBaseBuilder<T, V> {

        /**
         * These fields start at Java defaults (null, 0, false) until a setter or the copy
         * constructor fills them.
         */
        private Category mActivity;
        private CommonApproach mCommonApproach;
        private int mDifficulty;
        private TeamActivityDuration mDuration;
        private boolean mIsCancel;
        private Integer mMaxParticipants;
        private List<TeamActivityParticipant> mParticipants;
        private RelatedOoi mTargetContent;
        private String mTimeOfStartActivity;
        private boolean mIsShareContactDetails;

        /**
         * Calls type(...) with TEAM_ACTIVITY, so every builder started from scratch, including
         * those of subclasses, begins with that type.
         */
        public TeamActivityBaseBuilder() {
            super();

            type(OoiType.TEAM_ACTIVITY);
        }

        /**
         * Each setter stores its argument and returns self(), so calls chain and keep the concrete
         * builder type T.
         */
        @JsonProperty("activity")
        public T activity(Category activityCategory) {
            this.mActivity = activityCategory;

            return self();
        }

        @JsonProperty("commonApproach")
        public T commonApproach(CommonApproach commonApproach) {
            this.mCommonApproach = commonApproach;

            return self();
        }

        @JsonProperty("difficulty")
        public T difficulty(int difficulty) {
            this.mDifficulty = difficulty;

            return self();
        }

        @JsonProperty("duration")
        public T duration(TeamActivityDuration duration) {
            this.mDuration = duration;

            return self();
        }

        @JsonProperty("isCancel")
        public T isCancel(boolean isCancel) {
            this.mIsCancel = isCancel;

            return self();
        }

        @JsonProperty("isShareContactDetails")
        public T isShareContactDetails(boolean shareConatctDetails) {
            this.mIsShareContactDetails = shareConatctDetails;
            return self();
        }

        @JsonProperty("maxParticipants")
        public T maxParticipants(Integer maxParticipants) {
            this.mMaxParticipants = maxParticipants;

            return self();
        }

        /**
         * The list is stored as given; it passes through CollectionUtils.safeCopy only when the
         * snippet is constructed.
         */
        @JsonProperty("participants")
        public T participants(List<TeamActivityParticipant> participants) {
            this.mParticipants = participants;

            return self();
        }

        @JsonProperty("targetContent")
        public T targetContent(RelatedOoi targetContent) {
            this.mTargetContent = targetContent;

            return self();
        }

        @JsonProperty("timeOfStartActivity")
        public T timeOfStartActivity(String timeOfStartActivity) {
            this.mTimeOfStartActivity = timeOfStartActivity;

            return self();
        }

        /**
         * Copy constructor used by newBuilder: super(teamActivity) handles the common fields, then
         * every team-activity field is loaded from the snippet; it does not call type(...) itself.
         */
        public TeamActivityBaseBuilder(TeamActivitySnippet teamActivity) {
            super(teamActivity);

            this.mTargetContent = teamActivity.mTargetContent;
            this.mCommonApproach = teamActivity.mCommonApproach;
            // Participants pass through CollectionUtils.safeCopy, as in the snippet constructor;
            // every other field is assigned directly.
            this.mParticipants = CollectionUtils.safeCopy(teamActivity.mParticipants);
            this.mDuration = teamActivity.mDuration;
            this.mTimeOfStartActivity = teamActivity.mTimeOfStartActivity;
            this.mMaxParticipants = teamActivity.mMaxParticipants;
            this.mDifficulty = teamActivity.mDifficulty;
            this.mIsCancel = teamActivity.mIsCancel;
            this.mActivity = teamActivity.mActivity;
            this.mIsShareContactDetails = teamActivity.mIsShareContactDetails;
        }

    }
}

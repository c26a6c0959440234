/*
 * Describes one user's participation in a challenge, with goal, progress, signup and completion
 * times, leaderboard position and the tracks that were accepted or rejected. The class extends
 * IdObject, and its Builder extends IdObject.BaseBuilder, parameterized with itself and this
 * class. Jackson or callers set values through the @JsonProperty setters, and build() hands the
 * builder to the private constructor. That constructor passes the builder to super first, then
 * copies its own fields, sending both track lists through CollectionUtils.safeCopy. newBuilder()
 * and the copy constructor run the same path in reverse, so a participant can be changed into a
 * new instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = ChallengeParticipant.Builder.class)
public class ChallengeParticipant extends IdObject {

  private final List<IdObject> mAddedTracks;
  private final String mChallengeId;
  private final String mCompletedDateTime;
  private final ChallengeGoal mGoal;
  private final List<IdObject> mInvalidTracks;
  /**
   * Primitive int, so a missing leaderboardPosition key reads as 0.
   */
  private final int mLeaderboardPosition;
  private final Meta mMeta;
  private final ChallengeProgress mProgress;
  private final String mSignupDateTime;

  /**
   * super(builder) must come first, so the IdObject part is set from the same builder before the
   * fields below.
   */
  private ChallengeParticipant(ChallengeParticipant.Builder builder) {
    super(builder);
    mMeta = builder.mMeta;
    mChallengeId = builder.mChallengeId;
    mSignupDateTime = builder.mSignupDateTime;
    mCompletedDateTime = builder.mCompletedDateTime;
    mLeaderboardPosition = builder.mLeaderboardPosition;
    mGoal = builder.mGoal;
    mProgress = builder.mProgress;
    mAddedTracks = CollectionUtils.safeCopy(builder.mAddedTracks);
    mInvalidTracks = CollectionUtils.safeCopy(builder.mInvalidTracks);
  }

  /**
   * Overrides the parent's version to return this subtype's builder, filled by the copy
   * constructor.
   */
  @Override
  public ChallengeParticipant.Builder newBuilder() {
    return new ChallengeParticipant.Builder(this);
  }

  public static ChallengeParticipant.Builder builder() {
    return new ChallengeParticipant.Builder();
  }

  public List<IdObject> getAddedTracks() {
    return mAddedTracks;
  }

  public String getChallengeId() {
    return mChallengeId;
  }

  public String getCompletedDateTime() {
    return mCompletedDateTime;
  }

  public ChallengeGoal getGoal() {
    return mGoal;
  }

  public List<IdObject> getInvalidTracks() {
    return mInvalidTracks;
  }

  public int getLeaderboardPosition() {
    return mLeaderboardPosition;
  }

  public Meta getMeta() {
    return mMeta;
  }

  public ChallengeProgress getProgress() {
    return mProgress;
  }

  public String getSignupDateTime() {
    return mSignupDateTime;
  }

  @Override
  public boolean isValid() {
    // Adds to the parent check that a goal and a challenge id exist; meta, progress, dates,
    // position and track lists may be absent. Example: a participant with a goal but no
    // challengeId returns false even when super.isValid() is true.
    return super.isValid() && mGoal != null && mChallengeId != null;
  }

  /**
   * The type arguments name this builder and the product type for the generic base builder.
   */
  public static final class Builder extends IdObject.BaseBuilder<ChallengeParticipant.Builder, ChallengeParticipant> {

    private List<IdObject> mAddedTracks;
    private String mChallengeId;
    private String mCompletedDateTime;
    private ChallengeGoal mGoal;
    private List<IdObject> mInvalidTracks;
    private int mLeaderboardPosition;
    private Meta mMeta;
    private ChallengeProgress mProgress;
    private String mSignupDateTime;

    public Builder() {
      /* defaults */
    }

    /**
     * super(other) copies the IdObject fields before the subtype fields are copied here.
     */
    public Builder(ChallengeParticipant other) {
      super(other);
      mMeta = other.mMeta;
      mChallengeId = other.mChallengeId;
      mSignupDateTime = other.mSignupDateTime;
      mCompletedDateTime = other.mCompletedDateTime;
      mLeaderboardPosition = other.mLeaderboardPosition;
      mGoal = other.mGoal;
      mProgress = other.mProgress;
      mAddedTracks = CollectionUtils.safeCopy(other.mAddedTracks);
      mInvalidTracks = CollectionUtils.safeCopy(other.mInvalidTracks);
    }

    @Override
    public ChallengeParticipant build() {
      return new ChallengeParticipant(this);
    }

    @JsonProperty("addedTracks")
    public ChallengeParticipant.Builder addedTracks(List<IdObject> addedTracks) {
      // Stores the list as given; it is passed through safeCopy only in build().
      mAddedTracks = addedTracks;
      return this;
    }

    @JsonProperty("challengeId")
    public ChallengeParticipant.Builder challengeId(String challengeId) {
      mChallengeId = challengeId;
      return this;
    }

    @JsonProperty("completedDateTime")
    public ChallengeParticipant.Builder completedDateTime(String completedDateTime) {
      mCompletedDateTime = completedDateTime;
      return this;
    }

    @JsonProperty("goal")
    public ChallengeParticipant.Builder goal(ChallengeGoal goal) {
      mGoal = goal;
      return this;
    }

    @JsonProperty("invalidTracks")
    public Builder invalidTracks(List<IdObject> invalidTracks) {
      // Same as addedTracks: stored as given and copied only when build() runs.
      mInvalidTracks = invalidTracks;
      return this;
    }

    @JsonProperty("leaderboardPosition")
    public Builder leaderboardPosition(int leaderboardPosition) {
      mLeaderboardPosition = leaderboardPosition;
      return this;
    }

    @JsonProperty("meta")
    public ChallengeParticipant.Builder meta(Meta meta) {
      mMeta = meta;
      return this;
    }

    @JsonProperty("progress")
    public Builder progress(ChallengeProgress progress) {
      mProgress = progress;
      return this;
    }

    /**
     * Supplies this builder as the self type named by the first BaseBuilder type argument.
     */
    @Override
    public ChallengeParticipant.Builder self() {
      return this;
    }

    @JsonProperty("signupDateTime")
    public ChallengeParticipant.Builder signupDateTime(String signupDateTime) {
      mSignupDateTime = signupDateTime;
      return this;
    }
  }
}

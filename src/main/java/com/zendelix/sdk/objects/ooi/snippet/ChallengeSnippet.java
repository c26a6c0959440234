/*
 * Holds a challenge as an immutable value object that Jackson builds from JSON through a fluent
 * builder. Jackson fills a Builder key by key through the @JsonProperty setters and then calls
 * build(), which passes the builder to the constructor to fill the final fields. newBuilder()
 * works the other way: it seeds a builder from an existing snippet so a caller can change a few
 * fields and build a new instance. The generic ChallengeBaseBuilder holds all of the field state
 * so subclasses can add their own builders, while Builder only fixes the type parameters and
 * supplies build() and self().
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.ChallengeGoal;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.ProfileBadge;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A snippet that represents a {@link OoiType#CHALLENGE} object.
 */
@JsonDeserialize(builder = ChallengeSnippet.Builder.class)
public class ChallengeSnippet extends Ooi
{
    private final String mHashtag;
    private final String mStartDateTime;
    private final String mEndDateTime;
    private final int mParticipantsCount;
    private final boolean mAcceptTermsRequired;
    private final boolean mHideLeaderboard;
    private final boolean mAllowUserComments;
    private final boolean mAllowUserMediaUpload;
    private final List<Category> mActivities;
    private final ChallengeGoal mGoal;
    private final ChallengeParticipant mChallengeParticipant;
    private final List<OrganizationSnippet> mSponsoredBy;
    private final String mTemplateTitle;
    private final String mDurationString;
    /**
     * The running, started and finished flags are stored exactly as delivered; nothing here works
     * them out from the start and end strings.
     */
    private final boolean mIsRunning;
    private final boolean mIsStarted;
    private final boolean mIsFinished;
    private final String mTeaserText;
    private final List<ProfileBadge> mProfileBadges;

    /**
     * Public and typed on the base builder so that builders of subclasses can call it; the three
     * list fields pass through CollectionUtils.safeCopy, and every other value is taken from the
     * builder as it is.
     */
    public ChallengeSnippet(ChallengeBaseBuilder<?, ? extends ChallengeSnippet> builder)
    {
        // The inherited state comes from Ooi's constructor, which reads the same builder before
        // the challenge fields are assigned.
        super(builder);

        mHashtag = builder.mHashtag;
        mStartDateTime = builder.mStartDateTime;
        mEndDateTime = builder.mEndDateTime;
        mParticipantsCount = builder.mParticipantsCount;
        mAcceptTermsRequired = builder.mAcceptTermsRequired;
        mHideLeaderboard = builder.mHideLeaderboard;
        mAllowUserComments = builder.mAllowUserComments;
        mAllowUserMediaUpload = builder.mAllowUserMediaUpload;
        mActivities = CollectionUtils.safeCopy(builder.mActivities);
        mGoal = builder.mGoal;
        mChallengeParticipant = builder.mChallengeParticipant;
        mSponsoredBy = CollectionUtils.safeCopy(builder.mSponsoredBy);
        mTemplateTitle = builder.mTemplateTitle;
        mDurationString = builder.mDurationString;
        mIsRunning = builder.mIsRunning;
        mIsStarted = builder.mIsStarted;
        mIsFinished = builder.mIsFinished;
        mTeaserText = builder.mTeaserText;
        mProfileBadges = CollectionUtils.safeCopy(builder.mProfileBadges);
    }

    /**
     * Returns a Builder preloaded with this snippet's values, so changing one field and calling
     * build() yields a new snippet while this instance's final fields stay as they are.
     */
    @Override
    public ChallengeBaseBuilder<?, ? extends ChallengeSnippet> newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Entry point for building from scratch: the builder starts with type CHALLENGE and every
     * challenge field unset.
     */
    public static ChallengeBaseBuilder<?, ? extends ChallengeSnippet> builder()
    {
        return new Builder();
    }

    @JsonProperty("acceptTermsRequired")
    public boolean acceptTermsRequired()
    {
        return mAcceptTermsRequired;
    }

    @JsonProperty("allowUserComments")
    public boolean allowUserComments()
    {
        return mAllowUserComments;
    }

    @JsonProperty("allowUserMediaUpload")
    public boolean allowUserMediaUpload()
    {
        return mAllowUserMediaUpload;
    }

    /**
     * Visitor entry point: each snippet class overrides apply with this same body, so the handle
     * call is resolved against the class's own static type.
     */
    @Override
    public void apply(OoiSnippetAction action)
    {
        action.handle(this);
    }

    public List<Category> getActivities()
    {
        return mActivities;
    }

    public ChallengeParticipant getChallengeParticipant()
    {
        return mChallengeParticipant;
    }

    @JsonProperty("durationString")
    public String getDurationString()
    {
        return mDurationString;
    }

    public String getEndDateTime()
    {
        return mEndDateTime;
    }

    public ChallengeGoal getGoal()
    {
        return mGoal;
    }

    public String getHashtag()
    {
        return mHashtag;
    }

    public int getParticipantsCount()
    {
        return mParticipantsCount;
    }

    public List<ProfileBadge> getProfileBadges()
    {
        return mProfileBadges;
    }

    public List<OrganizationSnippet> getSponsoredBy()
    {
        return mSponsoredBy;
    }

    public String getStartDateTime()
    {
        return mStartDateTime;
    }

    public String getTeaserText()
    {
        return mTeaserText;
    }

    @JsonProperty("templateTitle")
    public String getTemplateTitle()
    {
        return mTemplateTitle;
    }

    @JsonProperty("hideLeaderboard")
    public boolean hideLeaderboard()
    {
        return mHideLeaderboard;
    }

    /**
     * Annotated because Jackson would otherwise name an is-prefixed boolean getter "finished"; the
     * explicit key keeps "isFinished", the name the builder reads.
     */
    @JsonProperty("isFinished")
    public boolean isFinished()
    {
        return mIsFinished;
    }

    @JsonProperty("isRunning")
    public boolean isRunning()
    {
        return mIsRunning;
    }

    @JsonProperty("isStarted")
    public boolean isStarted()
    {
        return mIsStarted;
    }

    /**
     * A challenge is valid only when id, title, type, goal, start and end are all non-null;
     * hashtag, counts, lists and flags are not checked. Example: a snippet deserialized without
     * endDateTime returns false even if every other field is set.
     */
    @Override
    public boolean isValid()
    {
        return getId() != null
            && getTitle() != null
            && getType() != null
            && mGoal != null
            && mStartDateTime != null
            && mEndDateTime != null;
    }

    /**
     * Concrete builder that fixes the self type to Builder and produces a ChallengeSnippet;
     * Jackson creates it through its no-argument constructor.
     */
    public static final class Builder
        extends ChallengeBaseBuilder<Builder, ChallengeSnippet>
    {
        public Builder()
        {
            super();
        }

        public Builder(ChallengeSnippet source)
        {
            super(source);
        }

        @Override
        public ChallengeSnippet build()
        {
            return new ChallengeSnippet(this);
        }

        /**
         * Every setter of the base builder returns this, so chained calls keep the Builder type.
         */
        @Override
        public Builder self()
        {
            return this;
        }
    }

    /**
     * Self-typed base builder: T is the concrete builder that the setters return and V is the
     * snippet it builds, and concrete subclasses override build() and self() as Builder does.
     */
    public static abstract class ChallengeBaseBuilder<T extends ChallengeBaseBuilder<T, V>, V extends ChallengeSnippet>
        extends Ooi.OoiBaseBuilder<T, V>
    {
        private String mHashtag;
        private String mStartDateTime;
        private String mEndDateTime;
        /**
         * The primitive builder fields start at 0 or false, so a snippet gets those values when
         * the JSON leaves the key out.
         */
        private int mParticipantsCount;
        private boolean mAcceptTermsRequired;
        private boolean mHideLeaderboard;
        private boolean mAllowUserComments;
        private boolean mAllowUserMediaUpload;
        private List<Category> mActivities;
        private ChallengeGoal mGoal;
        private ChallengeParticipant mChallengeParticipant;
        private List<OrganizationSnippet> mSponsoredBy;
        private String mTemplateTitle;
        private String mDurationString;
        private boolean mIsRunning;
        private boolean mIsStarted;
        private boolean mIsFinished;
        private String mTeaserText;
        private List<ProfileBadge> mProfileBadges;

        /**
         * Presets the type to CHALLENGE, so builders made this way carry that type unless type()
         * is called again.
         */
        public ChallengeBaseBuilder()
        {
            super();

            type(OoiType.CHALLENGE);
        }

        /**
         * Copies every challenge field from an existing snippet and passes the lists through
         * CollectionUtils.safeCopy; super(source) handles the inherited fields, and type() is not
         * called here.
         */
        public ChallengeBaseBuilder(ChallengeSnippet source)
        {
            super(source);

            mHashtag = source.mHashtag;
            mStartDateTime = source.mStartDateTime;
            mEndDateTime = source.mEndDateTime;
            mParticipantsCount = source.mParticipantsCount;
            mAcceptTermsRequired = source.mAcceptTermsRequired;
            mHideLeaderboard = source.mHideLeaderboard;
            mAllowUserComments = source.mAllowUserComments;
            mAllowUserMediaUpload = source.mAllowUserMediaUpload;
            mActivities = CollectionUtils.safeCopy(source.mActivities);
            mGoal = source.mGoal;
            mChallengeParticipant = source.mChallengeParticipant;
            mSponsoredBy = CollectionUtils.safeCopy(source.mSponsoredBy);
            mTemplateTitle = source.mTemplateTitle;
            mDurationString = source.mDurationString;
            mIsRunning = source.mIsRunning;
            mIsStarted = source.mIsStarted;
            mIsFinished = source.mIsFinished;
            mTeaserText = source.mTeaserText;
            mProfileBadges = CollectionUtils.safeCopy(source.mProfileBadges);
        }

        @JsonProperty("acceptTermsRequired")
        public T acceptTermsRequired(boolean acceptTermsRequired)
        {
            mAcceptTermsRequired = acceptTermsRequired;
            return self();
        }

        /**
         * Stores the given list reference; the list reaches CollectionUtils.safeCopy only when
         * build() runs the snippet constructor.
         */
        @JsonProperty("activities")
        public T activities(List<Category> activities)
        {
            mActivities = activities;
            return self();
        }

        @JsonProperty("allowUserComments")
        public T allowUserComments(boolean allowUserComments)
        {
            mAllowUserComments = allowUserComments;
            return self();
        }

        @JsonProperty("allowUserMediaUpload")
        public T allowUserMediaUpload(boolean allowUserMediaUpload)
        {
            mAllowUserMediaUpload = allowUserMediaUpload;
            return self();
        }

        @JsonProperty("challengeParticipant")
        public T challengeParticipant(ChallengeParticipant challengeParticipant)
        {
            mChallengeParticipant = challengeParticipant;
            return self();
        }

        @JsonProperty("durationString")
        public T durationString(String durationString)
        {
            mDurationString = durationString;
            return self();
        }

        @JsonProperty("endDateTime")
        public T endDateTime(String endDateTime)
        {
            mEndDateTime = endDateTime;
            return self();
        }

        @JsonProperty("goal")
        public T goal(ChallengeGoal goal)
        {
            mGoal = goal;
            return self();
        }

        @JsonProperty("hashtag")
        public T hashtag(String hashtag)
        {
            mHashtag = hashtag;
            return self();
        }

        @JsonProperty("hideLeaderboard")
        public T hideLeaderboard(boolean hideLeaderboard)
        {
            mHideLeaderboard = hideLeaderboard;
            return self();
        }

        @JsonProperty("isFinished")
        public T isFinished(boolean isFinished)
        {
            mIsFinished = isFinished;
            return self();
        }

        @JsonProperty("isRunning")
        public T isRunning(boolean isRunning)
        {
            mIsRunning = isRunning;
            return self();
        }

        @JsonProperty("isStarted")
        public T isStarted(boolean isStarted)
        {
            mIsStarted = isStarted;
            return self();
        }

        /**
         * Takes the value as given, with no range check, so a negative count passes through to the
         * snippet.
         */
        @JsonProperty("participantsCount")
        public T participantsCount(int participantsCount)
        {
            mParticipantsCount = participantsCount;
            return self();
        }

        @JsonProperty("profileBadges")
        public T profileBadges(List<ProfileBadge> profileBadges)
        {
            mProfileBadges = profileBadges;
            return self();
        }

        @JsonProperty("sponsoredBy")
        public T sponsoredBy(List<OrganizationSnippet> sponsoredBy)
        {
            mSponsoredBy = sponsoredBy;
            return self();
        }

        @JsonProperty("startDateTime")
        public T startDateTime(String startDateTime)
        {
            mStartDateTime = startDateTime;
            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText)
        {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("templateTitle")
        public T templateTitle(String templateTitle)
        {
            mTemplateTitle = templateTitle;
            return self();
        }
    }
}

package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

//@formatter:off
/**
 * {
 *   "followedByLoggedInUser": true,
 *   "followsLoggedInUser": true,
 *   "labels": [...],
 *   "stats": {...},
 *   "teaserText": "t e a s e r t e x t"
 * }
 */
//@formatter:on
@JsonDeserialize(builder = UserSnippet.Builder.class)
public class UserSnippet extends Ooi {

    private final boolean mFollowedByLoggedInUser;
    private final boolean mFollowsLoggedInUser;
    private final Set<Label> mLabels;
    private final Stats mStats;
    private final String mTeaserText;

    public UserSnippet(UserBaseBuilder<?, ? extends UserSnippet> builder) {
        super(builder);

        this.mTeaserText = builder.mTeaserText;
        // Labels are the only field passed through CollectionUtils.safeCopy. Stats is shared by
        // reference.
        this.mLabels = CollectionUtils.safeCopy(builder.mLabels);
        this.mStats = builder.mStats;
        this.mFollowedByLoggedInUser = builder.mFollowedByLoggedInUser;
        this.mFollowsLoggedInUser = builder.mFollowsLoggedInUser;
    }

    @Override
    public UserBaseBuilder<?, ? extends UserSnippet> newBuilder() {
        // Preloaded builder for a changed copy; this user stays as it is.
        return new Builder(this);
    }

    public static UserBaseBuilder<?, ? extends UserSnippet> builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Double dispatch: selects the handle overload for UserSnippet.
        action.handle(this);
    }

    /**
     * {@code true} if the user is followed by the logged in user. {@code false} otherwise.
     *
     * @return a boolean value
     */
    @JsonProperty("followedByLoggedInUser")
    public boolean followedByLoggedInUser() {
        // These getters have no get or is prefix, so without @JsonProperty Jackson would not
        // serialize them at all.
        return mFollowedByLoggedInUser;
    }

    /**
     * {@code true} if the user follows the logged in user. {@code false} otherwise.
     *
     * @return a boolean value
     */
    @JsonProperty("followsLoggedInUser")
    public boolean followsLoggedInUser() {
        return mFollowsLoggedInUser;
    }

    /**
     * The labels of this user.
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Statistics of this user.
     */
    public Stats getStats() {
        return mStats;
    }

    /**
     * A teaser or prelude for this user.
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Returns {@code true} if the user contains the specified label.
     *
     * @param label the label to check
     * @return {@code true} if the label exists otherwise {@code false}
     */
    public boolean hasLabel(Label label) {
        // The null check means a user without a label set reports false instead of throwing.
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * @return true if ID, category, title and type are set
     */
    @Override
    public boolean isValid() {
        // Stricter than TourSnippet and TeamActivitySnippet: category and type are required too.
        // Type is preset to USER by the base builder constructor.
        return getId() != null && getCategory() != null && getTitle() != null && getType() != null;
    }

    /**
     * The builder for user objects. Don't use this builder directly, use {@link UserSnippet#builder()} instead!
     */
    public static final class Builder extends UserBaseBuilder<Builder, UserSnippet> {

        public Builder() {
        }

        public Builder(UserSnippet user) {
            super(user);
        }

        @Override
        public UserSnippet build() {
            return new UserSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    /**
     * The base builder for user objects.
     */
    public static abstract class UserBaseBuilder<T extends UserBaseBuilder<T, V>, V extends UserSnippet> extends OoiBaseBuilder<T, V> {

        private boolean mFollowedByLoggedInUser;
        private boolean mFollowsLoggedInUser;
        private Set<Label> mLabels;
        private Stats mStats;
        private String mTeaserText;

        public UserBaseBuilder() {
            super();

            // Every fresh builder, including the one Jackson creates, starts as USER, which helps
            // isValid pass the type check.
            type(OoiType.USER);
        }

        @JsonProperty("followedByLoggedInUser")
        public T followedByLoggedInUser(boolean followedByLoggedInUser) {
            mFollowedByLoggedInUser = followedByLoggedInUser;

            return self();
        }

        @JsonProperty("followsLoggedInUser")
        public T followsLoggedInUser(boolean followsLoggedInUser) {
            mFollowsLoggedInUser = followsLoggedInUser;

            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            // Held by reference until build(); there are no addLabel or removeLabel helpers here.
            mLabels = labels;

            return self();
        }

        @JsonProperty("stats")
        public T stats(Stats stats) {
            mStats = stats;

            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;

            return self();
        }

        /**
         * Must list the same fields as the user constructor, or newBuilder().build() silently
         * drops them.
         */
        public UserBaseBuilder(UserSnippet user) {
            super(user);

            mTeaserText = user.mTeaserText;
            mLabels = CollectionUtils.safeCopy(user.mLabels);
            mStats = user.mStats;
            mFollowedByLoggedInUser = user.mFollowedByLoggedInUser;
            mFollowsLoggedInUser = user.mFollowsLoggedInUser;
        }

    }
}

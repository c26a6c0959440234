/*
 * Models a social-group snippet that carries a group state, activity categories, participants and
 * texts on top of the base Ooi fields. Values are collected in a self-typed builder whose
 * no-argument constructor presets SOCIAL_GROUP, and build() passes the builder to the constructor.
 * The two lists go through CollectionUtils.safeCopy both when a snippet is built and when
 * newBuilder() reloads a builder from a snippet. Jackson deserializes JSON keys activities,
 * groupState, participants and texts through the same Builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * An Ooi Snippet subtype with all relevant meta data.
 */
@SuppressWarnings("ALL")
@JsonDeserialize(builder = SocialGroupSnippet.Builder.class)
public class SocialGroupSnippet extends Ooi {

    /**
     * Assigned directly from the builder, so the snippet and its builder hold the same GroupState
     * reference.
     */
    private final GroupState mGroupState;
    /**
     * Activity categories; set through the builder and passed through CollectionUtils.safeCopy
     * during construction.
     */
    private final List<Category> mActivities;
    private final List<SocialGroupParticipant> mParticipants;
    /**
     * Like mGroupState, taken from the builder as the same reference, with no safeCopy step.
     */
    private final Texts mTexts;

    public SocialGroupSnippet(SocialGroupBaseBuilder<?, ? extends SocialGroupSnippet> builder) {
        super(builder);

        this.mGroupState = builder.mGroupState;
        // Both lists pass through safeCopy here, while the state and texts above are plain
        // reference assignments.
        this.mActivities = CollectionUtils.safeCopy(builder.mActivities);
        this.mParticipants = CollectionUtils.safeCopy(builder.mParticipants);
        this.mTexts = builder.mTexts;
    }

    //region Builder

    public static SocialGroupBaseBuilder<?, ? extends SocialGroupSnippet> builder() {
        return new Builder();
    }

    @Override
    public SocialGroupBaseBuilder<?, ? extends SocialGroupSnippet> newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // With this statically typed as SocialGroupSnippet, compile-time overload resolution
        // chooses the action's social-group handle overload.
        action.handle(this);
    }

    public List<Category> getActivities() {
        return mActivities;
    }

    public GroupState getGroupState() {
        return mGroupState;
    }

    public List<SocialGroupParticipant> getParticipants() {
        return mParticipants;
    }

    public Texts getTexts() {
        return mTexts;
    }

    public abstract static class SocialGroupBaseBuilder<T extends SocialGroupBaseBuilder<T, V>, V extends SocialGroupSnippet> extends Ooi.OoiBaseBuilder<T, V> {

        private GroupState mGroupState;
        private List<Category> mActivities;
        private List<SocialGroupParticipant> mParticipants;
        private Texts mTexts;

        public SocialGroupBaseBuilder() {
            // Every builder from builder() or from Jackson starts typed as SOCIAL_GROUP.
            type(OoiType.SOCIAL_GROUP);
        }

        @JsonProperty("activities")
        public T activities(List<Category> activities) {
            this.mActivities = activities;
            return self();
        }

        @JsonProperty("groupState")
        public T groupState(GroupState groupState) {
            this.mGroupState = groupState;
            return self();
        }

        @JsonProperty("participants")
        public T participants(List<SocialGroupParticipant> participants) {
            this.mParticipants = participants;
            return self();
        }

        @JsonProperty("texts")
        public T texts(Texts texts) {
            this.mTexts = texts;
            return self();
        }

        public SocialGroupBaseBuilder(SocialGroupSnippet social_group) {
            super(social_group);

            this.mGroupState = social_group.mGroupState;
            // The lists pass through safeCopy again on the way back into a builder, matching the
            // constructor, so list edits made later through this builder are kept apart from the
            // source snippet as far as safeCopy allows.
            this.mActivities = CollectionUtils.safeCopy(social_group.mActivities);
            this.mParticipants = CollectionUtils.safeCopy(social_group.mParticipants);
            this.mTexts = social_group.mTexts;
        }

    }

    public static final class Builder extends SocialGroupBaseBuilder<Builder, SocialGroupSnippet> {

        public Builder() {
        }

        public Builder(SocialGroupSnippet social_group) {
            super(social_group);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SocialGroupSnippet build() {
            return new SocialGroupSnippet(this);
        }

    }

    //endregion Builder

    @Override
    public boolean isValid() {
        // Group state, activities, participants and texts may all be missing; only id, title and
        // type decide validity.
        return getId() != null && getTitle() != null && getType() != null;
    }

}

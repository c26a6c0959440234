/*
 * Models a story snippet with a teaser text, a set of labels and a list of property tags. A
 * self-typed builder preset to STORY collects the values, supports adding and removing single
 * labels, and is also the target Jackson deserializes into. build() passes the builder to the
 * constructor, which runs the label set and tag list through CollectionUtils.safeCopy.
 * newBuilder() reloads a builder from a snippet so it can be changed and rebuilt.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An Ooi Snippet subtype with all relevant meta data.
 */
@SuppressWarnings("ALL")
@JsonDeserialize(builder = StorySnippet.Builder.class)
public class StorySnippet extends Ooi {

    private final String mTeaserText;
    private final Set<Label> mLabels;
    private final List<Tag> mProperties;

    public StorySnippet(StoryBaseBuilder<?, ? extends StorySnippet> builder) {
        super(builder);

        this.mTeaserText = builder.mTeaserText;
        // Labels and properties pass through safeCopy, while the teaser text is a String reference
        // assigned directly.
        this.mLabels = CollectionUtils.safeCopy(builder.mLabels);
        this.mProperties = CollectionUtils.safeCopy(builder.mProperties);
    }

    //region Builder

    public static StoryBaseBuilder<?, ? extends StorySnippet> builder() {
        return new Builder();
    }

    @Override
    public StoryBaseBuilder<?, ? extends StorySnippet> newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // this is statically a StorySnippet here, so the compile-time overload chosen is the
        // action's handle for stories.
        action.handle(this);
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public List<Tag> getProperties() {
        return mProperties;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public boolean hasLabel(Label label) {
        // Returns false when no label set exists, so callers can ask for a label without checking
        // getLabels() for null.
        return mLabels != null && mLabels.contains(label);
    }

    public abstract static class StoryBaseBuilder<T extends StoryBaseBuilder<T, V>, V extends StorySnippet> extends Ooi.OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Set<Label> mLabels;
        private List<Tag> mProperties;

        public StoryBaseBuilder() {
            type(OoiType.STORY);
        }

        /**
         * The set is created lazily on the first call, and as a Set it ignores duplicates: adding
         * label A twice leaves a set of size one.
         */
        public T addLabel(Label label) {
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }

            mLabels.add(label);
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            // Replaces any labels gathered so far with the given set; later addLabel or
            // removeLabel calls act on this set.
            this.mLabels = labels;
            return self();
        }

        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            this.mProperties = properties;
            return self();
        }

        public T removeLabel(Label label) {
            // When no set exists yet, there is nothing to remove and the builder is returned
            // unchanged.
            if (mLabels != null) {
                mLabels.remove(label);
            }

            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

        public StoryBaseBuilder(StorySnippet story) {
            super(story);

            this.mTeaserText = story.mTeaserText;
            // Labels and properties pass through safeCopy as in the snippet constructor, so the
            // reloaded builder gets its collections through the same path as a fresh build.
            this.mLabels = CollectionUtils.safeCopy(story.mLabels);
            this.mProperties = CollectionUtils.safeCopy(story.mProperties);
        }

    }

    public static final class Builder extends StoryBaseBuilder<Builder, StorySnippet> {

        public Builder() {
        }

        public Builder(StorySnippet story) {
            super(story);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public StorySnippet build() {
            return new StorySnippet(this);
        }

    }

    //endregion Builder

}

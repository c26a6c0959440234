/*
 * Models a knowledge-page teaser item with final fields, built only through a builder: text, a
 * title, an image reference, labels and a page-link flag. Jackson creates Builder, calls the
 * @JsonProperty setters for the keys present, and then calls build(), which passes the builder to
 * the constructor. newBuilder() loads a built snippet back into a builder so that a changed copy
 * can be made. KnowledgePageBaseBuilder holds the values and setters, while Builder supplies
 * self() and build().
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.Set;

/**
 * A knowledge page, shown as a teaser that leads to the page.
 */
@JsonDeserialize(builder = KnowledgePageSnippet.Builder.class)
public class KnowledgePageSnippet extends Ooi {

    private final String mTeaserText;
    private final String mTeaserTitle;
    private final IdObject mTeaserImage;
    private final Set<Label> mLabels;
    private final boolean mProvidesPageLink;

    /**
     * Only the label set passes through CollectionUtils.safeCopy. The teaser image is the same
     * IdObject reference the builder held.
     */
    public KnowledgePageSnippet(KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mTeaserTitle = builder.mTeaserTitle;
        mTeaserImage = builder.mTeaserImage;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mProvidesPageLink = builder.mProvidesPageLink;
    }

    public static KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder() {
        return new Builder();
    }

    @Override
    public KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Selects the handle overload for KnowledgePageSnippet at compile time from the static type of
     * this.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public String getTeaserTitle() {
        return mTeaserTitle;
    }

    public IdObject getTeaserImage() {
        return mTeaserImage;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Without a get or is prefix, Jackson would not see this method as a property. The annotation
     * writes it under providesPageLink, the same key the builder reads.
     */
    @JsonProperty("providesPageLink")
    public boolean providesPageLink() {
        return mProvidesPageLink;
    }

    /**
     * Membership test on the label set taken at construction.
     */
    public boolean hasLabel(Label label) {
        return mLabels.contains(label);
    }

    public static final class Builder extends KnowledgePageBaseBuilder<Builder, KnowledgePageSnippet> {

        public Builder() {
        }

        public Builder(KnowledgePageSnippet src) {
            super(src);
        }

        @Override
        public KnowledgePageSnippet build() {
            return new KnowledgePageSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public abstract static class KnowledgePageBaseBuilder<T extends KnowledgePageBaseBuilder<T, V>, V extends KnowledgePageSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private String mTeaserTitle;
        private IdObject mTeaserImage;
        private Set<Label> mLabels;
        /**
         * Primitive, so the flag is false whenever providesPageLink is never set or the JSON lacks
         * the key.
         */
        private boolean mProvidesPageLink;

        /**
         * Passes OoiType.KNOWLEDGE_PAGE to the inherited type(...) as soon as the builder is
         * created.
         */
        public KnowledgePageBaseBuilder() {
            type(OoiType.KNOWLEDGE_PAGE);
        }

        /**
         * Relies on super(src) for the shared fields and copies the five page values.
         */
        public KnowledgePageBaseBuilder(KnowledgePageSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mTeaserTitle = src.mTeaserTitle;
            mTeaserImage = src.mTeaserImage;
            mLabels = CollectionUtils.safeCopy(src.mLabels);
            mProvidesPageLink = src.mProvidesPageLink;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("teaserTitle")
        public T teaserTitle(String teaserTitle) {
            mTeaserTitle = teaserTitle;
            return self();
        }

        @JsonProperty("teaserImage")
        public T teaserImage(IdObject teaserImage) {
            mTeaserImage = teaserImage;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            mLabels = labels;
            return self();
        }

        @JsonProperty("providesPageLink")
        public T providesPageLink(boolean providesPageLink) {
            mProvidesPageLink = providesPageLink;
            return self();
        }
    }
}

/*
 * Models a guide item with final fields, built only through a builder: teaser text, a category, a
 * region reference and a bounding box. Jackson fills it by creating Builder, calling the
 * @JsonProperty setters for the keys present, and then calling build(), which passes the builder
 * to the constructor. newBuilder() starts a builder from an existing guide so that a changed copy
 * can be built. GuidePageBaseBuilder holds the values and setters, and Builder supplies only
 * self() and build().
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;

/**
 * A guide: a curated page on a topic, for a region.
 */
@JsonDeserialize(builder = GuideSnippet.Builder.class)
public class GuideSnippet extends Ooi {

    private final String mTeaserText;
    private final Category mGuideCategory;
    private final IdObject mGuideRegion;
    private final BoundingBox mBbox;

    /**
     * There are no collections here, so every field is taken by reference. The built guide and any
     * builder made from it share the same Category, IdObject and BoundingBox objects.
     */
    public GuideSnippet(GuidePageBaseBuilder<?, ? extends GuideSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mGuideCategory = builder.mGuideCategory;
        mGuideRegion = builder.mGuideRegion;
        mBbox = builder.mBbox;
    }

    public static GuidePageBaseBuilder<?, ? extends GuideSnippet> builder() {
        return new Builder();
    }

    @Override
    public GuidePageBaseBuilder<?, ? extends GuideSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Calls the handle overload for GuideSnippet, chosen at compile time from the static type of
     * this.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public Category getGuideCategory() {
        return mGuideCategory;
    }

    public IdObject getGuideRegion() {
        return mGuideRegion;
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    public static final class Builder extends GuidePageBaseBuilder<Builder, GuideSnippet> {

        public Builder() {
        }

        public Builder(GuideSnippet src) {
            super(src);
        }

        @Override
        public GuideSnippet build() {
            return new GuideSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public abstract static class GuidePageBaseBuilder<T extends GuidePageBaseBuilder<T, V>, V extends GuideSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Category mGuideCategory;
        private IdObject mGuideRegion;
        private BoundingBox mBbox;

        /**
         * Passes OoiType.GUIDE to the inherited type(...) before any other setter runs.
         */
        public GuidePageBaseBuilder() {
            type(OoiType.GUIDE);
        }

        /**
         * Relies on super(src) for the inherited fields and copies only the four guide values.
         */
        public GuidePageBaseBuilder(GuideSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mGuideCategory = src.mGuideCategory;
            mGuideRegion = src.mGuideRegion;
            mBbox = src.mBbox;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("guideCategory")
        public T guideCategory(Category guideCategory) {
            mGuideCategory = guideCategory;
            return self();
        }

        @JsonProperty("guideRegion")
        public T guideRegion(IdObject guideRegion) {
            mGuideRegion = guideRegion;
            return self();
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            mBbox = bbox;
            return self();
        }
    }
}

/*
 * Holds one project page: its type, title, texts, logo, primary image, images, a featured id list
 * and a list of page contents. Jackson reads it through the Builder's @JsonProperty setters.
 * build() hands the builder to the private constructor, and newBuilder goes the other way for
 * edits. The lists pass through CollectionUtils.safeCopy on both trips, while texts, logo and
 * primary image are passed on as the same references.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

/**
 * A page of the project, such as the discover page: title, texts, images, featured contents and page sections.
 */
@JsonDeserialize(builder = ProjectPage.Builder.class)
public class ProjectPage extends IdObject {

    private final Type mType;
    private final String mTitle;
    private final Texts mTexts;
    private final IdObject mLogo;
    private final IdObject mPrimaryImage;
    private final List<Image> mImages;
    /**
     * Featured contents are held only as IdObject references, unlike basic, which holds
     * PageContent values.
     */
    private final List<IdObject> mFeatured;
    private final List<PageContent> mBasic;

    /**
     * Private, so Builder.build() is the only way in. The three lists pass through safeCopy here,
     * and every other field is taken directly.
     */
    private ProjectPage(Builder builder) {
        super(builder);
        mType = builder.mType;
        mTitle = builder.mTitle;
        mTexts = builder.mTexts;
        mLogo = builder.mLogo;
        mPrimaryImage = builder.mPrimaryImage;
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mFeatured = CollectionUtils.safeCopy(builder.mFeatured);
        mBasic = CollectionUtils.safeCopy(builder.mBasic);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a Builder seeded from this page; building it gives a separate ProjectPage.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public Type getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public Texts getTexts() {
        return mTexts;
    }

    public IdObject getLogo() {
        return mLogo;
    }

    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    public List<Image> getImages() {
        return mImages;
    }

    public List<IdObject> getFeatured() {
        return mFeatured;
    }

    public List<PageContent> getBasic() {
        return mBasic;
    }

    /**
     * The pages a project can have.
     */
    public enum Type {
        @JsonProperty("discover") DISCOVER_PAGE("discover"),
        @JsonProperty("challenges") CHALLENGES_PAGE("challenges");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    public static final class Builder extends BaseBuilder<Builder, ProjectPage> {

        private Type mType;
        private String mTitle;
        private Texts mTexts;
        private IdObject mLogo;
        private IdObject mPrimaryImage;
        private List<Image> mImages;
        private List<IdObject> mFeatured;
        private List<PageContent> mBasic;

        /**
         * Unlike the widget builders, this sets no default type, so mType stays null unless
         * type(...) is called or the JSON has "type".
         */
        public Builder() {
        }

        /**
         * The lists pass through safeCopy again here, so list edits made through the builder's
         * setters start from what safeCopy returned.
         */
        public Builder(ProjectPage src) {
            super(src);
            mType = src.mType;
            mTitle = src.mTitle;
            mTexts = src.mTexts;
            mLogo = src.mLogo;
            mPrimaryImage = src.mPrimaryImage;
            mImages = CollectionUtils.safeCopy(src.mImages);
            mFeatured = CollectionUtils.safeCopy(src.mFeatured);
            mBasic = CollectionUtils.safeCopy(src.mBasic);
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            mType = type;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        @JsonProperty("logo")
        public Builder logo(IdObject logo) {
            mLogo = logo;
            return this;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage) {
            mPrimaryImage = primaryImage;
            return this;
        }

        @JsonProperty("images")
        public Builder images(List<Image> images) {
            mImages = images;
            return this;
        }

        @JsonProperty("featured")
        public Builder featured(List<IdObject> featured) {
            mFeatured = featured;
            return this;
        }

        @JsonProperty("basic")
        public Builder basic(List<PageContent> basic) {
            mBasic = basic;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public ProjectPage build() {
            return new ProjectPage(this);
        }
    }
}

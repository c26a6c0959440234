/*
 * Models an image or video item with final fields, built through a builder. Its relations set
 * records the roles the item plays for its content. Jackson drives the builder by creating
 * Builder, calling the @JsonProperty setters for the keys present, and then calling build(); code
 * can also add roles one at a time with addRelation. newBuilder() loads a built snippet back into
 * a builder so that a changed copy can be made. apply() lets an OoiSnippetAction handle images
 * apart from other types.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.AudioInfo;
import com.zendelix.sdk.objects.ooi.VideoInfo;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.Set;

/**
 * A photo or video, with its relations to the content it belongs to.
 */
@JsonDeserialize(builder = ImageSnippet.Builder.class)
public class ImageSnippet extends Ooi {

    private final String mTeaserText;
    private final Set<Relation> mRelations;
    private final VideoInfo mVideoInfo;
    private final AudioInfo mAudioInfo;

    /**
     * The relation set goes through CollectionUtils.safeCopy. Video and audio info keep the
     * references the builder had.
     */
    public ImageSnippet(ImageBaseBuilder<?, ? extends ImageSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mRelations = CollectionUtils.safeCopy(builder.mRelations);
        mVideoInfo = builder.mVideoInfo;
        mAudioInfo = builder.mAudioInfo;
    }

    public static ImageBaseBuilder<?, ? extends ImageSnippet> builder() {
        return new Builder();
    }

    @Override
    public ImageBaseBuilder<?, ? extends ImageSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Calls the handle overload for ImageSnippet, chosen at compile time from the static type of
     * this.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public Set<Relation> getRelations() {
        return mRelations;
    }

    public VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    public AudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    /**
     * Asks the relation set held since construction whether it contains the given role.
     */
    public boolean hasRelation(Relation relation) {
        return mRelations.contains(relation);
    }

    /**
     * The roles an image has for its content.
     */
    public enum Relation {
        /**
         * Each constant maps to the JSON string in its annotation; for example, "isGallery" reads
         * as IS_GALLERY. Any other string fails Jackson's default enum parsing.
         */
        @JsonProperty("isPrimary") IS_PRIMARY,
        @JsonProperty("isGallery") IS_GALLERY,
        @JsonProperty("isBackground") IS_BACKGROUND,
        @JsonProperty("isProfile") IS_PROFILE,
        @JsonProperty("isForDradezo") IS_FOR_DRADEZO
    }

    public static final class Builder extends ImageBaseBuilder<Builder, ImageSnippet> {

        public Builder() {
        }

        public Builder(ImageSnippet src) {
            super(src);
        }

        @Override
        public ImageSnippet build() {
            return new ImageSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public abstract static class ImageBaseBuilder<T extends ImageBaseBuilder<T, V>, V extends ImageSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Set<Relation> mRelations;
        private VideoInfo mVideoInfo;
        private AudioInfo mAudioInfo;

        /**
         * Passes OoiType.IMAGE to the inherited type(...) as soon as the builder is created.
         */
        public ImageBaseBuilder() {
            type(OoiType.IMAGE);
        }

        public ImageBaseBuilder(ImageSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mRelations = CollectionUtils.safeCopy(src.mRelations);
            mVideoInfo = src.mVideoInfo;
            mAudioInfo = src.mAudioInfo;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        /**
         * Creates a LinkedHashSet on first use, so relations keep the order they were added in and
         * a repeated relation is stored only once. After relations(set), it adds into that same
         * set object, which must then accept add.
         */
        public T addRelation(Relation relation) {
            if (mRelations == null) {
                mRelations = new java.util.LinkedHashSet<>();
            }
            mRelations.add(relation);
            return self();
        }

        @JsonProperty("relations")
        public T relations(Set<Relation> relations) {
            mRelations = relations;
            return self();
        }

        @JsonProperty("videoInfo")
        public T videoInfo(VideoInfo videoInfo) {
            mVideoInfo = videoInfo;
            return self();
        }

        @JsonProperty("audioInfo")
        public T audioInfo(AudioInfo audioInfo) {
            mAudioInfo = audioInfo;
            return self();
        }
    }
}

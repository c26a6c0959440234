/*
 * Models a comment item in full detail and provides its builder, which serves both code and
 * Jackson deserialization. The builder collects images, texts and answer references; build()
 * passes it to the private constructor, which reads each value once into final fields.
 * newBuilder() seeds a new Builder from an existing comment for modified copies. A comment has no
 * coordinates and no winter state: those getters return fixed values and those setters only print
 * a notice.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed comment object.
 *
 * @see Builder
 */
@JsonDeserialize(builder = Comment.Builder.class)
public class Comment
        extends CommentSnippet
        implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<IdObject> mAnswers;

    /**
     * super(builder) fills the snippet-level fields first. Images and answers then pass through
     * CollectionUtils.safeCopy, and texts are taken as held.
     */
    private Comment(Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mAnswers = CollectionUtils.safeCopy(builder.mAnswers);
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * List of answers to this comment.
     */
    public List<IdObject> getAnswers() {
        return mAnswers;
    }

    /**
     * Typed as Comment here, so the handle overload for Comment is the one called.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * Always null, not an empty list; code iterating coordinates across item types must check for
     * null.
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return null;
    }

    /**
     * Constant false, serialized under isWinter regardless of input.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return false;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public OoiDetailedBuilder newDetailedBuilder() {
        return newBuilder();
    }

    @Override
    public CommentSnippet asSnippet() {
        return new CommentSnippet.Builder(this).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The Builder for {@link Comment} objects.
     */
    public static final class Builder
            extends CommentSnippet.CommentBaseBuilder<Builder, Comment>
            implements OoiDetailedBuilder<Builder, Comment> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<IdObject> mAnswers;

        /**
         * Jackson uses this constructor too, so each deserialized comment is typed COMMENT before
         * its JSON keys are applied.
         */
        public Builder() {
            // Fix the ooi type
            type(OoiType.COMMENT);

            // Only images get a starting list. Answers stay null unless answers() is called or a
            // source comment supplies them.
            mImages = new ArrayList<>();
        }

        /**
         * Copies every field of an existing comment so newBuilder() can produce an edited version.
         */
        public Builder(Comment copy) {
            super(copy);

            mImages = CollectionUtils.safeCopy(copy.mImages);
            mTexts = copy.mTexts;
            mAnswers = CollectionUtils.safeCopy(copy.mAnswers);
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * The one-argument form always inserts at the front.
         */
        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean atFront) {
            OoiUtils.addImage(mImages, image, atFront);
            return self();
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return self();
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts value) {
            mTexts = value;
            return this;
        }

        /**
         * Accepts the key without failing and logs to standard error, so incoming isWinter values
         * are silently lost.
         */
        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean value) {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        /**
         * Swaps in the given list as is, discarding any images added before.
         */
        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        @JsonProperty("answers")
        public Builder answers(List<IdObject> answers) {
            mAnswers = answers;
            return this;
        }

        @Override
        public Comment build() {
            return new Comment(this);
        }
    }
}

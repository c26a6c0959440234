/*
 * Feed item carrying a comment, the OOI snippet it belongs to, and an optional parent comment when
 * the comment answers another one. The Builder's no-argument constructor presets the type to
 * COMMENT_FEED_ITEM, so items built or deserialized through it carry the matching discriminator
 * unless type() is called later. The copy constructor instead takes the type from the source item.
 * Validity adds the content and comment requirements to FeedItem's type and header checks.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;

/**
 * A type of {@link FeedItem} that carries a {@link Comment}.
 *
 * @see FeedItem
 * @see #getComment()
 */
@JsonDeserialize(builder = CommentFeedItem.Builder.class)
public class CommentFeedItem extends FeedItem {

    private final OoiSnippet mContent;
    private final Comment mComment;
    private final Comment mParentComment;

    private CommentFeedItem(CommentFeedItem.Builder builder) {
        super(builder);

        mContent = builder.mContent;
        mComment = builder.mComment;
        mParentComment = builder.mParentComment;
    }

    @Override
    public Builder newBuilder() {
        return new CommentFeedItem.Builder(this);
    }

    public static Builder builder() {
        return new CommentFeedItem.Builder();
    }

    /**
     * @see #getContent()
     */
    public Comment getComment() {
        return mComment;
    }

    /**
     * The content of this feed item, an OOI snippet.
     */
    public OoiSnippet getContent() {
        return mContent;
    }

    /**
     * If this comment is part of an answer chain, this will point to the answered comment.
     *
     * @see #getComment()
     */
    public Comment getParentComment() {
        return mParentComment;
    }

    @Override
    public boolean isValid() {
        // The parent comment is optional and not checked; content and comment are both required.
        return super.isValid()
                && mContent != null
                && mComment != null;
    }

    public final static class Builder extends ChronicleEventBaseBuilder<Builder, CommentFeedItem> {

        private OoiSnippet mContent;
        private Comment mComment;
        private Comment mParentComment;

        public Builder() {
            // Jackson also calls type() when the JSON contains "type", which overwrites this
            // preset with the parsed value.
            type(Type.COMMENT_FEED_ITEM);
        }

        public Builder(CommentFeedItem feedItem) {
            // Type, header and notification flag are copied by the base builder; only the
            // comment-specific fields are copied here.
            super(feedItem);

            mContent = feedItem.mContent;
            mComment = feedItem.mComment;
            mParentComment = feedItem.mParentComment;
        }

        /**
         * @see #getComment()
         */
        @JsonProperty("comment")
        public Builder comment(Comment comment) {
            mComment = comment;
            // Returning self() keeps the same chain type as the setters inherited from
            // ChronicleEventBaseBuilder.
            return self();
        }

        /**
         * @see #getContent()
         */
        @JsonProperty("content")
        public Builder content(OoiSnippet content) {
            mContent = content;
            return self();
        }

        /**
         * @see #getParentComment()
         */
        @JsonProperty("parentComment")
        public Builder parentComment(Comment parentComment) {
            mParentComment = parentComment;
            return self();
        }

        @Override
        public CommentFeedItem build() {
            return new CommentFeedItem(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}

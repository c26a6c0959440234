/*
 * Feed item carrying an OOI snippet and the appearance in which it should be displayed. The
 * Builder's no-argument constructor presets the type to SNIPPET_FEED_ITEM, and Jackson overwrites
 * that preset when the JSON contains "type". The copy constructor keeps the source item's type
 * along with its content and appearance. Validity adds required content and appearance to
 * FeedItem's type and header checks.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * A type of {@link FeedItem} that returns an OOI snippet.
 *
 * @see FeedItem
 * @see #getContent()
 */
@JsonDeserialize(builder = SnippetFeedItem.Builder.class)
public class SnippetFeedItem extends FeedItem {

    private final OoiSnippet mContent;
    private final SnippetAppearance mSnippetAppearance;

    private SnippetFeedItem(SnippetFeedItem.Builder builder) {
        super(builder);

        mContent = builder.mContent;
        mSnippetAppearance = builder.mSnippetAppearance;
    }

    @Override
    public SnippetFeedItem.Builder newBuilder() {
        return new SnippetFeedItem.Builder(this);
    }

    public static SnippetFeedItem.Builder builder() {
        return new SnippetFeedItem.Builder();
    }

    /**
     * The content of this feed item, an OOI snippet.
     */
    public OoiSnippet getContent() {
        return mContent;
    }

    public SnippetAppearance getSnippetAppearance() {
        return mSnippetAppearance;
    }

    @Override
    public boolean isValid() {
        // Unlike comment items, both content and appearance must be present here.
        return super.isValid()
                && mContent != null
                && mSnippetAppearance != null;
    }

    /**
     * Each constant's JsonProperty name equals its mRawValue, so Jackson mapping and code reading
     * mRawValue use the same strings.
     */
    public enum SnippetAppearance {
        @JsonProperty("flat")
        FLAT("flat"),

        @JsonProperty("flatText")
        FLAT_TEXT("flatText"),

        @JsonProperty("listImage")
        LIST_IMAGE("listImage"),

        @JsonProperty("snippet")
        SNIPPET("snippet"),

        @JsonProperty("text")
        TEXT("text");

        public final String mRawValue;

        SnippetAppearance(String rawValue) {
            mRawValue = rawValue;
        }
    }

    public final static class Builder extends ChronicleEventBaseBuilder<Builder, SnippetFeedItem> {

        private OoiSnippet mContent;
        private SnippetAppearance mSnippetAppearance;

        public Builder() {
            // This preset keeps items built in code consistent with the "snippetFeedItem" subtype
            // name used for JSON dispatch.
            type(Type.SNIPPET_FEED_ITEM);
        }

        public Builder(SnippetFeedItem feedItem) {
            // The base builder copies type, header and flag; only the snippet-specific fields are
            // copied here.
            super(feedItem);

            mContent = feedItem.mContent;
            mSnippetAppearance = feedItem.mSnippetAppearance;
        }

        /**
         * @see #getContent()
         */
        @JsonProperty("content")
        public Builder content(OoiSnippet content) {
            mContent = content;
            // Returning self() keeps the chain typed as this Builder after inherited setters.
            return self();
        }

        /**
         * @see #getSnippetAppearance()
         */
        @JsonProperty("snippetAppearance")
        public Builder snippetAppearance(SnippetAppearance snippetAppearance) {
            mSnippetAppearance = snippetAppearance;
            return self();
        }

        @Override
        public SnippetFeedItem build() {
            return new SnippetFeedItem(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}

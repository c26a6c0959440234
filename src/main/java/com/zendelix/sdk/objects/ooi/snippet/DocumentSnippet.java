/*
 * Represents a document attached to content as an Ooi with a teaser text and a URL. Construction
 * runs through the generic DocumentBaseBuilder, which presets the type to OoiType.DOCUMENT and
 * holds both strings. The concrete Builder supplies self() and build(), and Jackson uses it with
 * the teaserText and url keys. apply() hands the snippet to an OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A document, such as a PDF, attached to content.
 */
@JsonDeserialize(builder = DocumentSnippet.Builder.class)
public class DocumentSnippet extends Ooi {

    private final String mTeaserText;
    private final String mUrl;

    /**
     * This constructor is public and typed on the base builder, so subclass builders can reuse it.
     * It reads that builder's private fields, which Java permits within one outer class.
     */
    public DocumentSnippet(DocumentBaseBuilder<?, ? extends DocumentSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mUrl = builder.mUrl;
    }

    public static DocumentBaseBuilder<?, ? extends DocumentSnippet> builder() {
        return new Builder();
    }

    @Override
    public DocumentBaseBuilder<?, ? extends DocumentSnippet> newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Java picks which handle method to call from the static type of this, DocumentSnippet, at
        // compile time.
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public String getUrl() {
        return mUrl;
    }

    public static final class Builder extends DocumentBaseBuilder<Builder, DocumentSnippet> {

        public Builder() {
        }

        public Builder(DocumentSnippet src) {
            super(src);
        }

        @Override
        public DocumentSnippet build() {
            return new DocumentSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public abstract static class DocumentBaseBuilder<T extends DocumentBaseBuilder<T, V>, V extends DocumentSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private String mUrl;

        public DocumentBaseBuilder() {
            // New builders, including the one Jackson creates, start with the document type.
            // Builder(DocumentSnippet) skips this call and relies on super(src).
            type(OoiType.DOCUMENT);
        }

        public DocumentBaseBuilder(DocumentSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mUrl = src.mUrl;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("url")
        public T url(String url) {
            // Stores the URL as given; nothing checks its form.
            mUrl = url;
            return self();
        }
    }
}

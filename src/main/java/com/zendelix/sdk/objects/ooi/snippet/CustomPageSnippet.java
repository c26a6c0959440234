/*
 * Represents a custom page as an Ooi with a teaser text. Construction runs through the generic
 * CustomPageBaseBuilder, which presets the type to OoiType.CUSTOM_PAGE and holds the teaser. Its
 * type parameters let teaserText return the concrete builder, and the final Builder supplies
 * self() and build(). apply() hands the snippet to an OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A page made in the content system.
 */
@JsonDeserialize(builder = CustomPageSnippet.Builder.class)
public class CustomPageSnippet extends Ooi {

    private final String mTeaserText;

    /**
     * This constructor is public and takes the base builder, so any builder derived from
     * CustomPageBaseBuilder can construct this class. It reads that builder's private field, which
     * Java allows inside the same outer class.
     */
    public CustomPageSnippet(CustomPageBaseBuilder<?, ? extends CustomPageSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    public static CustomPageBaseBuilder<?, ? extends CustomPageSnippet> builder() {
        return new Builder();
    }

    @Override
    public CustomPageBaseBuilder<?, ? extends CustomPageSnippet> newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Java chooses which handle method to call from the static type of this,
        // CustomPageSnippet, at compile time.
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public static final class Builder extends CustomPageBaseBuilder<Builder, CustomPageSnippet> {

        public Builder() {
        }

        public Builder(CustomPageSnippet src) {
            super(src);
        }

        @Override
        public CustomPageSnippet build() {
            return new CustomPageSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public abstract static class CustomPageBaseBuilder<T extends CustomPageBaseBuilder<T, V>, V extends CustomPageSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        public CustomPageBaseBuilder() {
            // Every new builder starts with the custom-page type, including the one Jackson
            // creates for deserialization. The copy constructor skips this step and relies on
            // super(src) instead.
            type(OoiType.CUSTOM_PAGE);
        }

        public CustomPageBaseBuilder(CustomPageSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }
    }
}

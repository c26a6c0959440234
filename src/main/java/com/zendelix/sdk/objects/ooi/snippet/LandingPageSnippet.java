/*
 * Models a landing-page item whose only value of its own is a teaser text. It is built through a
 * builder that Jackson also uses: Jackson creates Builder, calls the @JsonProperty setters for the
 * keys present, and then calls build(). newBuilder() loads a built snippet back into a builder for
 * a changed copy, and apply() dispatches to the handle overload for landing pages.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A landing page.
 */
@JsonDeserialize(builder = LandingPageSnippet.Builder.class)
public class LandingPageSnippet extends Ooi {

    private final String mTeaserText;

    public LandingPageSnippet(LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    public static LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder() {
        return new Builder();
    }

    @Override
    public LandingPageBaseBuilder<?, ? extends LandingPageSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Calls the handle overload for LandingPageSnippet, chosen at compile time from the static
     * type of this.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public static final class Builder extends LandingPageBaseBuilder<Builder, LandingPageSnippet> {

        public Builder() {
        }

        public Builder(LandingPageSnippet src) {
            super(src);
        }

        @Override
        public LandingPageSnippet build() {
            return new LandingPageSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    public abstract static class LandingPageBaseBuilder<T extends LandingPageBaseBuilder<T, V>, V extends LandingPageSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        /**
         * Passes OoiType.LANDING_PAGE to the inherited type(...) as soon as the builder is
         * created.
         */
        public LandingPageBaseBuilder() {
            type(OoiType.LANDING_PAGE);
        }

        public LandingPageBaseBuilder(LandingPageSnippet src) {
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

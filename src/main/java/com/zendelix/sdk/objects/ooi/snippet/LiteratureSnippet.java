/*
 * Models a literature content as an immutable Ooi subclass, built through a two-level builder.
 * LiteratureBaseBuilder holds the literature fields and sets the type, while the final Builder
 * only supplies self() and build(). Jackson deserializes through Builder, calling the annotated
 * setter for each JSON member. build() hands the builder to the constructor, which reads its
 * fields after Ooi has taken the shared ones. newBuilder() goes the other way, seeding a builder
 * from an existing instance so a changed copy can be built, and apply() dispatches to the
 * literature overload of OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.Set;

/**
 * A book or map.
 */
@JsonDeserialize(builder = LiteratureSnippet.Builder.class)
public class LiteratureSnippet extends Ooi {

    private final String mTeaserText;
    private final String mIsbn;
    private final PriceInfo mPriceInfo;
    private final Set<Label> mLabels;

    /**
     * Public and typed on the base builder, so a subclass of LiteratureSnippet with its own
     * builder can reuse this constructor. The labels pass through CollectionUtils.safeCopy rather
     * than being stored as given.
     */
    public LiteratureSnippet(LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mIsbn = builder.mIsbn;
        mPriceInfo = builder.mPriceInfo;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    public static LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder() {
        return new Builder();
    }

    @Override
    public LiteratureBaseBuilder<?, ? extends LiteratureSnippet> newBuilder() {
        // The returned builder starts with every field of this snippet, including its type, so
        // changing one setter and calling build() yields an otherwise equal snippet.
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Overload resolution happens here at compile time: `this` is a LiteratureSnippet, so
        // handle(LiteratureSnippet) is chosen, not the generic handle(OoiSnippet).
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public String getIsbn() {
        return mIsbn;
    }

    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public boolean hasLabel(Label label) {
        return mLabels.contains(label);
    }

    public static final class Builder extends LiteratureBaseBuilder<Builder, LiteratureSnippet> {

        public Builder() {
        }

        public Builder(LiteratureSnippet src) {
            super(src);
        }

        @Override
        public LiteratureSnippet build() {
            return new LiteratureSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder that every setter returns through self(), and V is the snippet it
     * builds, so chained calls keep the subclass's type.
     */
    public abstract static class LiteratureBaseBuilder<T extends LiteratureBaseBuilder<T, V>, V extends LiteratureSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private String mIsbn;
        private PriceInfo mPriceInfo;
        private Set<Label> mLabels;

        public LiteratureBaseBuilder() {
            // A fresh builder defaults to LITERATURE, but a JSON "type" value or a later type()
            // call still overrides it.
            type(OoiType.LITERATURE);
        }

        public LiteratureBaseBuilder(LiteratureSnippet src) {
            super(src);
            mTeaserText = src.mTeaserText;
            mIsbn = src.mIsbn;
            mPriceInfo = src.mPriceInfo;
            mLabels = CollectionUtils.safeCopy(src.mLabels);
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("isbn")
        public T isbn(String isbn) {
            mIsbn = isbn;
            return self();
        }

        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo priceInfo) {
            mPriceInfo = priceInfo;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            mLabels = labels;
            return self();
        }
    }
}

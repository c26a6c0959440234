/*
 * Holds an immutable description of a content's source: a name, a web address, logo and favicon
 * references, and a set of labels. The nested Builder collects these values, either from code or
 * from Jackson through the JSON keys on its setters, and build() passes them to the private
 * constructor. Builder(Source) copies every field back out, so newBuilder() can start an edited
 * copy. Base identity state goes to IdObject through super(builder) and super(src).
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.Set;

/**
 * The source of a content, such as a partner organisation, with its web address, logo, favicon and labels.
 */
@JsonDeserialize(builder = Source.Builder.class)
public class Source extends IdObject {

    private final String mName;
    private final String mUrl;
    private final IdObject mLogo;
    private final IdObject mFavicon;
    private final Set<Label> mLabels;

    /**
     * Values are read from the builder once, here, so later changes to that builder don't reach
     * this instance. The label set is passed through CollectionUtils.safeCopy before it is stored.
     */
    private Source(Builder builder) {
        super(builder);
        mName = builder.mName;
        mUrl = builder.mUrl;
        mLogo = builder.mLogo;
        mFavicon = builder.mFavicon;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    public IdObject getLogo() {
        return mLogo;
    }

    public IdObject getFavicon() {
        return mFavicon;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Answers with contains on whatever set safeCopy returned, so membership follows Label
     * equality as that set defines it.
     */
    public boolean hasLabel(Label label) {
        return mLabels.contains(label);
    }

    public static final class Builder extends BaseBuilder<Builder, Source> {

        private String mName;
        private String mUrl;
        private IdObject mLogo;
        private IdObject mFavicon;
        private Set<Label> mLabels;

        public Builder() {
        }

        /**
         * Starts from an existing Source so that newBuilder() can change a few fields and build a
         * new instance. The source keeps its values because all its fields are final.
         */
        public Builder(Source src) {
            super(src);
            mName = src.mName;
            mUrl = src.mUrl;
            mLogo = src.mLogo;
            mFavicon = src.mFavicon;
            mLabels = CollectionUtils.safeCopy(src.mLabels);
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("url")
        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        @JsonProperty("logo")
        public Builder logo(IdObject logo) {
            mLogo = logo;
            return this;
        }

        @JsonProperty("favicon")
        public Builder favicon(IdObject favicon) {
            mFavicon = favicon;
            return this;
        }

        @JsonProperty("labels")
        public Builder labels(Set<Label> labels) {
            // Keeps the caller's set as given; it is passed through safeCopy only when build()
            // runs the Source constructor.
            mLabels = labels;
            return this;
        }

        /**
         * Returns this as Builder, so BaseBuilder, which is generic in Builder, can hand back the
         * concrete builder type from its inherited calls.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Source build() {
            return new Source(this);
        }
    }
}

package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A snippet the app makes itself, of type {@link OoiType#OTHER}: a waypoint, a place, an offline
 * map, a buddy beacon, a route segment or crossing. What it stands for is in its {@link #getData()}.
 */
@JsonDeserialize(builder = OtherSnippet.Builder.class)
public class OtherSnippet extends Ooi {

    private final String mTeaserText;
    private final BoundingBox mBbox;
    private final OtherSnippetData mData;

    private OtherSnippet(Builder builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mBbox = builder.mBbox;
        mData = builder.mData;
    }

    /**
     * A builder for a snippet that will carry data of the given type.
     */
    public static Builder builder(OtherSnippetData.Type dataType) {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    public OtherSnippetData getData() {
        return mData;
    }

    /**
     * Id, type and title are required.
     */
    @Override
    public boolean isValid() {
        return getId() != null && getType() != null && getTitle() != null;
    }

    public static final class Builder extends OoiBaseBuilder<Builder, OtherSnippet> {

        private String mTeaserText;
        private BoundingBox mBbox;
        private OtherSnippetData mData;

        public Builder() {
            type(OoiType.OTHER);
        }

        public Builder(OtherSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mBbox = snippet.mBbox;
            mData = snippet.mData;
        }

        @JsonProperty("teaserText")
        public Builder teaserText(String teaserText) {
            mTeaserText = teaserText;
            return this;
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            mBbox = bbox;
            return this;
        }

        @JsonProperty("data")
        public Builder data(OtherSnippetData data) {
            mData = data;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public OtherSnippet build() {
            return new OtherSnippet(this);
        }
    }
}
